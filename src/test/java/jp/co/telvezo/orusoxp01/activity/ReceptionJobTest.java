/*
 * Tests the launcher's reception after the EULA against a ReceptionServer that is started before
 * each test and stopped after it. reserve accepts the EULA by returning OK to the launcher's
 * request, then polls until a receipt number shows. The tests then act as the server side with
 * take and isWaiting and check what the launcher does.
 */
package jp.co.telvezo.orusoxp01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.stub.ReceptionServer;
import jp.co.telvezo.orusoxp01.IntentFactory;
import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.test.OruTestRunner;

/** The launcher's reception after the EULA, against the reception stand-in. */
@RunWith(OruTestRunner.class)
public class ReceptionJobTest {
    private ReceptionServer mReception;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test means no reservation from an earlier test carries over.
        mReception = ReceptionServer.start();
    }

    @After
    public void tearDown() {
        mReception.stop();
    }

    /** The launcher with the EULA accepted, once it shows a receipt number; returns that number. */
    private static String reserve(ReceptionActivity launcher) throws Exception {
        // The launcher's first started activity is the EULA request, which reserve consumes here.
        ShadowActivity.IntentForResult eula = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(eula.intent, Activity.RESULT_OK, null);
        TextView receipt = launcher.findViewById(R.id.receiptNumberTextView);
        Idle.until(() -> receipt.getText().length() > 0);
        // "\\D" removes every non-digit, so a label such as "Receipt 0042" becomes "0042".
        return receipt.getText().toString().replaceAll("\\D", "");
    }

    @Test
    public void operatorTakingTheReceiptOpensConnectWithItsEndPoint() throws Exception {
        ReceptionActivity launcher = Robolectric.setupActivity(ReceptionActivity.class);
        String receipt = reserve(launcher);
        // Acts as an operator taking the receipt with the endpoint localhost:5555, relay true,
        // session s-1; the assertion shows the server accepted it.
        assertTrue(mReception.take(receipt, "localhost", 5555, true, "s-1"));

        // The launcher reacts off the main thread, so the test polls with peek, which leaves the
        // request for the get on the next line.
        Idle.until(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult connect = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(ConnectActivity.class.getName(), connect.intent.getComponent().getClassName());
        OperatorEndPoint ep = IntentFactory.getSessionState(connect.intent).getEndPoint();
        assertEquals("localhost:5555 true s-1", ep.getAddress() + ":" + ep.getPortNumber() + " "
                + ep.getUsesRelay() + " " + ep.getSessionId());
    }

    @Test
    public void cancelWhileWaitingCancelsTheReservation() throws Exception {
        ReceptionActivity launcher = Robolectric.setupActivity(ReceptionActivity.class);
        String receipt = reserve(launcher);
        assertTrue(mReception.isWaiting(receipt));
        launcher.findViewById(R.id.bt_cancel).performClick();
        Idle.until(launcher::isFinishing);
        // The cancel reaches the server asynchronously, so the test polls until it stops waiting.
        Idle.until(() -> !mReception.isWaiting(receipt));

        ActivityController<ReceptionActivity> again = Robolectric.buildActivity(ReceptionActivity.class).setup();
        // A new launcher must get a number different from the cancelled one.
        assertNotEquals(receipt, reserve(again.get()));
        again.destroy();
    }
}
