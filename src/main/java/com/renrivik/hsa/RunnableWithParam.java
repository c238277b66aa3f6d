/*
 * A Runnable whose setParam takes a string and returns a RunnableWithParam.
 */
package com.renrivik.hsa;

public interface RunnableWithParam extends Runnable {
    RunnableWithParam setParam(String param);
}
