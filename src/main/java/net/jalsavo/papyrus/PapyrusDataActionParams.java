/*
 * Action parameters backed by a data dictionary. The constructor keeps only non-empty strings and
 * numbers, all stored as strings. Lookups check the inherited extra dictionary before this data,
 * and the property list is narrowed by the inherited prefix when one is set.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusDataActionParams extends PapyrusActionParams {

    private HashMap<String, Object> mDataDict;

    public PapyrusDataActionParams(HashMap<String, Object> dataDict) {
        // 비어 있지 않은 문자열과 숫자 값만 문자열로 저장한다.
        Set<String> keys = dataDict.keySet();
        // Example: from {"a":"x", "b":"", "c":5, "d":true}, only a→"x" and c→"5" are kept. Empty
        // strings and values that are neither strings nor numbers are dropped.
        HashMap<String, Object> mutDict = new HashMap<String, Object>(keys.size());

        for (String key : keys) {
            Object obj = dataDict.get(key);

            if (obj instanceof String) {
                String val = (String)obj;
                if (val.length() > 0) {
                    mutDict.put(key, val);
                }
            } else if (obj instanceof Number) {
                Number val = (Number)obj;
                String str = val.toString();

                if (str.length() > 0) {
                    mutDict.put(key, str);
                }
            }
        }

        // 복사본을 준비한다.
        mDataDict = new HashMap<String, Object>(mutDict);
    }

    @Override
    public ArrayList<String> getProperties() {
        // With no prefix, every stored key is returned; otherwise only keys that begin with the
        // prefix. The order follows HashMap iteration, not insertion.
        if (getPrefix() != null) {
            ArrayList<String> properties = new ArrayList<String>();

            // 인스턴스 변수에 포함된 프로퍼티의 이름을 검사하여 적합한 것만 모아둔다.
            for (String name : mDataDict.keySet()) {
                if (NSString.hasPrefix(name, getPrefix())) {
                    properties.add(name);
                }
            }

            return properties;
        } else {
            return new ArrayList<String>(mDataDict.keySet());
        }
    }

    @Override
    public String valueForProperty(String propertyName) {
        // The requested name is first mapped to its stored key by the inherited getActualProperty.
        // A value in the extra dictionary wins over a data value stored under the same key.
        String key = getActualProperty(propertyName);

        // 먼저, 엑스트라 딕셔너리에 설정된 값인지를 확인한다.
        String value = NSDictionary.getStringForKey(mExtraDict, key);
        if (value != null) {
            return value;
        }

        // 인스턴스 변수에 포함된 값이라면 반환한다.
        return NSDictionary.getStringForKey(mDataDict, key);
    }

}
