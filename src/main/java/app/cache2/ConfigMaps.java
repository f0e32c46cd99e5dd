/*
 * Keeps two process-wide static string maps, primary and secondary. The getters return the live
 * maps themselves, so a caller's edits change the shared state. mergePrimary adds entries, and the
 * replace methods clear a map before refilling it.
 */
package app.cache2;

import java.util.HashMap;

public class ConfigMaps {
    public static HashMap<String,String> primaryParams = new HashMap<>();
    public static HashMap<String,String> secondaryParams = new HashMap<>();

    public static void mergePrimary(HashMap<String,String> params){
        // A null argument leaves the map untouched here, whereas replacePrimary(null) empties it.
        if(params == null) return ;
        primaryParams.putAll(params);
    }

    public static HashMap<String,String> getSecondary(){
        return secondaryParams;
    }

    public static HashMap<String,String> getPrimary(){
        return primaryParams;
    }


    public static void replaceSecondary(HashMap<String,String> params){
        secondaryParams.clear();
        if(params != null){
            secondaryParams.putAll(params);
        }
    }

    public static void replacePrimary(HashMap<String,String> params){
        primaryParams.clear();
        if(params != null){
            primaryParams.putAll(params);
        }
    }
}
