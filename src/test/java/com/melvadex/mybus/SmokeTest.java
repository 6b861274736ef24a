package com.melvadex.mybus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void appName() {
    assertEquals("MyBus", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.app_name));
  }
}
