package com.fenrinex.uhg;

import com.fenrinex.uhg.rest.testcase.SimulateWorkload;

/**
 * Runs the workload simulation script given as the first argument.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        new SimulateWorkload(args[0]).run();
    }
}
