/*
 * One shared Gson, which NetworkClient uses for the client header, and the List<Long> type for
 * EventRecord's timestamps JSON.
 */
package so.plotline.insights.Database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GsonHolder {
    public static final Gson gson = new Gson();
    public static final Type timestampListType = new TypeToken<List<Long>>() {}.getType();
}
