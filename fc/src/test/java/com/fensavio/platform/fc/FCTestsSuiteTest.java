package com.fensavio.platform.fc;

import junit.framework.Test;

/** FCTests, the file store, database and registry suite, run by Surefire. */
public class FCTestsSuiteTest {
    public static Test suite() {
        return FCTests.suite();
    }
}
