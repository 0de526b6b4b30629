package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamMap implements Serializable {
    private final Map<String, Object> values;

    public ParamMap(JSONObject jsonObject) throws JSONException {
        int flag = Event.flowMode;
        Iterator keys = jsonObject.keys();
        Map hashMap = new HashMap();
        while (keys.hasNext()) {
            String str = (String) keys.next();
            if (str != null) {
                hashMap.put(str, JsonMapReader.convert(jsonObject.get(str)));
            }
            if (flag != 0) {
                break;
            }
        }
        ViewPathFactory.prepare((Map) hashMap);
        this.values = Collections.unmodifiableMap(hashMap);
    }

    public ParamMap(Map<String, Object> map) {
        this.values = Collections.unmodifiableMap(new HashMap(map));
    }

    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    public int countMatching(ParamMap other, ValueSource aRangedValProcessor) {
        int flag = Event.flowMode;
        int i = 0;
        for (String str : this.values.keySet()) {
            Object obj;
            if (other.values.containsKey(str)) {
                obj = other.values.get(str);
                if (flag != 0) {
                    obj = aRangedValProcessor.getValue(str);
                }
            } else {
                obj = aRangedValProcessor.getValue(str);
            }
            if (DeviceIds.equal(this.values.get(str), obj)) {
                i++;
                if (flag == 0) {
                    continue;
                }
            }
            i = -1;
            break;
        }
        return i;
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        if (!(obj instanceof ParamMap)) {
            return false;
        }
        if (this.values.equals(((ParamMap) obj).values)) {
            z = true;
        }
        return z;
    }

    public static List<ParamMap> fromJsonArray(JSONArray jsonArray) throws JSONException {
        int flag = Event.flowMode;
        List<ParamMap> arrayList = new ArrayList();
        int i = 0;
        while (i < jsonArray.length()) {
            arrayList.add(new ParamMap(jsonArray.getJSONObject(i)));
            i++;
            if (flag != 0) {
                break;
            }
        }
        return arrayList;
    }

    public static JSONArray toJsonArray(List<ParamMap> list) {
        int flag = Event.flowMode;
        JSONArray jSONArray = new JSONArray();
        for (ParamMap toJson : list) {
            jSONArray.put(toJson.toJson());
            if (flag != 0) {
                break;
            }
        }
        return jSONArray;
    }
}
