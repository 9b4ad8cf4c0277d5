/*
 * Reads the fields of a Lisp-side entry header by calling the matching fcfs accessor function on
 * the wrapped object and converting the result to a Java value.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcfs.impl.Lisp;

import org.armedbear.lisp.LispInteger;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Symbol;

public class Header {
    
    private LispObject h;

    public static enum EntityType {
        FILE,
        DIR
    }
    
    public Header(LispObject h) {
        this.h = h;
    }

    public EntityType type() {
        // Any header type symbol other than FILE maps to DIR, and a non-symbol result throws
        // ClassCastException.
        return ((Symbol) attr("HEADER-TYPE")).equals(Lisp.fcfsSym("FILE"))? EntityType.FILE : EntityType.DIR;
    }

    public int depth() {
        return ((LispInteger)attr("HEADER-DEPTH")).intValue();
    }
    
    public long entityPlusMetadataSize() {
        return longAttr("HEADER-ENTITY+METADATA-SIZE");
    }
    
    public long metadataSize() {
        return longAttr("HEADER-METADATA-SIZE");
    }
    
    public long treeSize() {
        return longAttr("HEADER-TREE-SIZE");
    }
    
    private long longAttr(String name) {
        // Throws ClassCastException if the attribute is not a Lisp integer.
        return ((LispInteger) attr(name)).longValue();
    }
    
    private LispObject attr(String name) {
        return Lisp.fcfsSym(name).execute(h);
    }
    
}
