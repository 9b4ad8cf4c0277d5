package com.fensavio.platform.fc;

import junit.framework.Test;

/** The first commit's own suite, run by Surefire. */
public class FirstCommitSuiteTest {
    public static Test suite() {
        return FCTests.suite();
    }
}
