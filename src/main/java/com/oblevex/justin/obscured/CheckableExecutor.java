/*
 * An Executor that can also report, through isBusy, whether it is occupied.
 */
package com.oblevex.justin.obscured;

import java.util.concurrent.Executor;

public interface CheckableExecutor extends Executor{
    boolean isBusy();
}
