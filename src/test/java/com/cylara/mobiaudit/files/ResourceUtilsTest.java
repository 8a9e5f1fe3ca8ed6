package com.cylara.mobiaudit.files;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceUtilsTest {

    @Test
    public void unknownStringNameGivesEmptyText() {
        assertEquals("", ResourceUtils.getStringByName(RuntimeEnvironment.getApplication(), "no_such_string_name"));
    }
}
