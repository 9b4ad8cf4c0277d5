package com.fensavio.platform.fcutil3;

import com.fensavio.platform.fcutil.lisputil.LispModule;

import java.util.Arrays;
import java.util.Collections;

import org.armedbear.lisp.Fixnum;
import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Symbol;

import junit.framework.TestCase;

public class SpecialsTest extends TestCase {

    /** The value is bound inside the call only, also when the call throws. */
    public void testBindsForTheCallOnly() {
        Symbol var = (Symbol) LispModule.eval("(defvar cl-user::*specials-test* :outside)");
        Specials specials = new Specials(Collections.singletonList(var), Arrays.asList(new Function() {
            @Override
            public LispObject execute() {
                return Fixnum.getInstance(42);
            }
        }));
        assertEquals(42, (int) specials.withSpecials(() -> var.symbolValue().intValue()));
        assertEquals("OUTSIDE", var.symbolValue().princToString());
        try {
            specials.withSpecials(() -> {
                throw new IllegalStateException();
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("OUTSIDE", var.symbolValue().princToString());
    }
}
