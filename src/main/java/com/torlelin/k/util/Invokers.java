/*
 * Runs the given callable or action directly in the calling thread and returns its result
 * unchanged. The Named variants take a short description but otherwise behave exactly like their
 * unnamed counterparts, and exceptions from the operation pass straight through.
 */
package com.torlelin.k.util;

public class Invokers {
    public static String callString(StringCallable operation) {
    	return operation.getAsString();
    }
    public static <T> T callObject(ObjectCallable operation) {
    	return operation.call();
    }
    public static void callVoid(VoidAction operation) {
    	operation.execute();
    }
    public static int callInt(IntCallable operation) {
    	return operation.getAsInt();
    }
    
    public static String callStringNamed(String shortDesc, StringCallable operation) {
    	return operation.getAsString();
    }
    public static <T> T callObjectNamed(String shortDesc,ObjectCallable operation) {
    	return operation.call();
    }
    public static void callVoidNamed(String shortDesc,VoidAction operation) {
    	operation.execute();
    }
    public static int callIntNamed(String shortDesc,IntCallable operation) {
    	return operation.getAsInt();
    }
}
