/*
 * Bounded least-recently-used cache of the latest text lines per key, with every method
 * synchronized.
 */
package com.miretia.nativev3.im;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class ConversationWindowCache{
    private final int capacity,rows,characters;
    private final LinkedHashMap<String,List<String>> windows=
            new LinkedHashMap<>(8,.75f,true);
    public ConversationWindowCache(int capacity,int rows,int characters){
        if(capacity<1||rows<1||characters<1)
            throw new IllegalArgumentException("Invalid window bounds");
        this.capacity=capacity;this.rows=rows;this.characters=characters;
    }
    public synchronized List<String> peek(String key){
        List<String> value=windows.get(key);
        // Returns a copy, so callers cannot change the cached list.
        return value==null?null:new ArrayList<>(value);
    }
    public synchronized void remember(String key,List<String> lines){
        // Keeps only the last rows lines; with rows 50 and 120 lines, indices 70..119 are kept.
        // Their combined String lengths must stay within characters; if that limit is passed, any
        // existing entry for the key is removed and nothing is cached.
        List<String> next=new ArrayList<>();int bytes=0,first=Math.max(0,lines.size()-rows);
        for(int i=first;i<lines.size();i++){
            String line=Objects.requireNonNull(lines.get(i));
            bytes+=line.length();if(bytes>characters){windows.remove(key);return;}
            next.add(line);
        }
        windows.put(key,Collections.unmodifiableList(next));
        // Evicts the least recently used keys until the size is back within capacity.
        while(windows.size()>capacity){
            String eldest=windows.keySet().iterator().next();windows.remove(eldest);
        }
    }
    public synchronized void invalidate(String key){windows.remove(key);}
    public synchronized void clear(){windows.clear();}
}
