/*
 * Maps color names to "#RRGGBB"-style strings using a comma-separated name=hex table read from a
 * string resource. initInstance must run first to fill the shared static map; until then every
 * name that does not start with "#" falls back to the default gray.
 */
package net.belsalin.tut.toolbox;

import android.content.Context;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belsalin.tut.R;

public class ColorParser {
    static HashMap<String, String> colorNameMap=null;
    static final Pattern colorMapPattern = Pattern.compile("([a-z|A-Z|0-9]*?)=([0-9|a-f|A-F]*?)(?:,|$)");
    public ColorParser(){

    }

    public static boolean initInstance(Context context){
        String table=context.getResources().getString(R.string.color_name_map);
        colorNameMap=new HashMap<>();
        Matcher m= colorMapPattern.matcher(table);
        while (m.find()){
            // Keys are lowercased and values are uppercased with a leading "#", so an entry such
            // as x=ab12cd is stored as x → #AB12CD.
            colorNameMap.put(m.group(1).toLowerCase(),"#"+m.group(2).toUpperCase());
        }
        return true;
    }
    public static String translateColorName(String name){
        if(!name.startsWith("#")){ // not a simple rgb already
            if(colorNameMap!=null&&colorNameMap.containsKey(name.toLowerCase()))
                name=colorNameMap.get(name.toLowerCase()); //found in map
            else{
                name="#CCCCCC";
            }
        }
        return name;
    }
}
