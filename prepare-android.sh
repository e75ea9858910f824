#!/bin/sh
# Run by Maven (generate-sources): unzips the AARs listed in target/aars.txt into target/classes and makes
# target/res.apk (for Robolectric) and R.java for every package (target/r) with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
rm -rf aar r && mkdir -p aar r classes
S= P=
for a in $(tr : ' ' < aars.txt); do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt 1 lacks the <id name=".."/> shorthand, and Debian's framework-res.apk (Android 10) lacks attrs newer than API 29.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/"android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -J r -F res.apk -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk
