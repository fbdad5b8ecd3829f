package app.selnovex;

import controller.ControllerStandIn;

import org.junit.After;
import org.junit.Before;

/** Runs the controller stand-in on loopback, with Wi-Fi connected, around each test. */
public abstract class ControllerTest {

    protected ControllerStandIn controller;

    @Before
    public void startController() throws Exception {
        controller = new ControllerStandIn("127.0.0.1", "ACCF23A1B2C3", "LED-CONTROLLER");
        Host.setUp(true);
    }

    @After
    public void stopController() {
        // Closed after each test so every test starts with a fresh controller.
        controller.close();
    }
}
