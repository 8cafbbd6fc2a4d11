/*
 * Calls DriveApi against the Harness SERVICE, changing its code, HTTP status and release answer,
 * and matches each IOException message.
 */
package com.dravavex.car3dwall;

import static com.dravavex.car3dwall.Harness.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DriveApi's rules: each refused or unfit reply throws. */
@RunWith(RobolectricTestRunner.class)
public class DriveApiTest {
    private DriveApi api;

    // The stand-in is named in carscape.api before DriveApi first loads.
    @Before
    public void fresh() throws ReflectiveOperationException {
        // reset sets SERVICE back to status 200 and code 0, so faults set in earlier tests don't
        // carry over.
        Harness.reset();
        api = new DriveApi();
    }

    private static void fails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IOException.class, call).getMessage());
    }

    @Test
    public void refusedRepliesThrow() {
        SERVICE.code = 5;
        fails("request rejected", () -> api.usage(60, 1, 0, 0, 0, 0));
        // The code goes back to 0 so the next call fails on the status alone.
        SERVICE.code = 0;
        SERVICE.status = 500;
        fails("HTTP 500", api::check);
        SERVICE.status = 200;
        // A 70,000-character download link makes the reply too large to accept.
        SERVICE.release("0.2.0", 4, "https://downloads.example/" + "a".repeat(70_000));
        fails("response size", api::check);
    }

    @Test
    public void unfitAnswersThrow() {
        // This instance's call function ignores path, type and body and always returns a
        // diagnostic_id that contains ".." and a slash.
        DriveApi odd = new DriveApi((path, type, body) -> new JSONObject("{\"code\":0,\"data\":{\"diagnostic_id\":\"../logs\"}}"));
        fails("invalid diagnostic ID", () -> odd.upload(new Journal.Archive(new byte[0], 0)));
        // Plain http, a version with a v prefix and a link with no host are each expected to be
        // refused.
        for (String[] release : new String[][]{{"0.2.0", "http://downloads.example/a.apk"},
                {"v0.2", "https://downloads.example/a.apk"}, {"0.2.0", "https:///a.apk"}}) {
            SERVICE.release(release[0], 4, release[1]);
            fails("invalid release", api::check);
        }
    }
}
