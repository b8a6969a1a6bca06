/*
 * Tests the wear side and OTPAlgorithm. The phone and the watch run in one Robolectric process,
 * switched by resource qualifiers. The watch activity asks the phone for its tokens on resume,
 * lists only time-based ones, and keeps them in TokenStore across a new watch process. Each row
 * ticks every second. Before each test, the data client's listeners and TokenStore's static cache
 * are emptied, because both outlive a test. The token and text helpers build a six-digit token
 * with the RFC 4226 test key and read a row's text, so expected codes can be traced to that RFC's
 * HOTP values.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.google.android.gms.wearable.Wearable;
import com.raldenor.andmob5.algorithm.OTPAlgorithm;
import com.raldenor.andmob5.dao.TokenStore;
import com.raldenor.andmob5.model.Token;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The watch asks the phone for its tokens, stores them and shows their live codes. */
public class WatchTest extends AppTest {

    /**
     * The 20-byte ASCII key of RFC 4226's test vectors: counters 0 to 9 give 755224, 287082,
     * 359152, 969429, 338314, 254676 and onward.
     */
    private static final byte[] RFC_KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    /**
     * Built afresh in each test that uses the watch, and rebuilt for a new watch process.
     */
    private ActivityController<WearMainActivity> watch;

    @Before
    public void newWatchProcess() throws Exception {
        clearStatic(Wearable.getDataClient(null), "listeners"); // none left by other tests
        clearStatic(null, "cache");
    }

    private static void clearStatic(Object o, String name) throws Exception {
        // A null object means a static field of TokenStore. Otherwise the field is looked up on
        // the object's own class. getDeclaredField finds only fields declared there, not inherited
        // ones, and the field must hold a List or the cast throws.
        java.lang.reflect.Field f = (o == null ? TokenStore.class : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        ((List<?>) f.get(o)).clear();
    }

    /** The watch's list, after waiting (bounded) for the data layer's threads to bring a row. */
    private RecyclerView watchList() throws Exception {
        RecyclerView list = watch.get().findViewById(R.id.my_recycler_view);
        // Waits at most about 3 s (300 rounds of 10 ms), running the main looper each round. It
        // returns the list even if no row came, and the caller's checks then fail.
        for (int i = 0; i < 300 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        return list;
    }

    @Test
    public void watchAsksThePhoneOnResumeListsItsTimeTokensAndKeepsThem() throws Exception {
        // The watch qualifier makes Robolectric pick the watch's resources. The empty qualifier at
        // 280 goes back to the phone's.
        RuntimeEnvironment.setQualifiers("+watch");
        watch = Robolectric.buildActivity(WearMainActivity.class).setup();
        assertEquals(View.VISIBLE, watch.get().findViewById(R.id.no_token).getVisibility());
        watch.pause();

        RuntimeEnvironment.setQualifiers(""); // the phone
        start(link("Counter", "10000002", "150003298765432109", null)); // HOTP
        controller.pause().stop().destroy();
        // Two starts with two links leave both tokens stored on the phone. The TOTP one is picked
        // by type, since their order is not assumed.
        List<Token> tokens = start(link("Timed", "10000001", "170004112345678908", null)).getTokens(); // TOTP, two-way
        assertEquals(2, tokens.size());
        Token totp = tokens.get(tokens.get(0).isTOTP() ? 0 : 1);

        RuntimeEnvironment.setQualifiers("+watch");
        watch.resume();
        RecyclerView list = watchList();
        // Taken after the row appears, so the expected codes and progress are computed for the
        // same moment as the row.
        long now = System.currentTimeMillis();
        assertEquals(1, list.getAdapter().getItemCount()); // no HOTP token
        View row = list.getChildAt(0);
        assertEquals("Timed", text(row, R.id.tvTokenName));
        assertEquals(OTPAlgorithm.generateClientOTP(totp, now), text(row, R.id.tvClientOTP));
        assertEquals(OTPAlgorithm.generateServerOTP(totp, now), text(row, R.id.tvServerOTP));
        // The progress is the second within the minute plus one, with a tolerance of 1. At 30.4 s
        // into a minute, 31 is expected and 30 to 32 pass.
        assertEquals(now / 1000 % 60 + 1, ((CircularProgressBar) row.findViewById(R.id.pbToken)).getProgress(), 1);
        assertEquals(View.INVISIBLE, watch.get().findViewById(R.id.no_token).getVisibility());

        watch.pause().stop().destroy();
        // With the phone paused, the rebuilt watch can only show the token it kept from before.
        controller.pause(); // the phone no longer answers
        clearStatic(null, "cache"); // a new process of the watch
        watch = Robolectric.buildActivity(WearMainActivity.class).setup();
        assertEquals("Timed", text(watchList().getChildAt(0), R.id.tvTokenName));
        watch.pause().stop().destroy();
        controller.stop().destroy();
        idle();
        // After both activities are gone and the looper is idle, nothing is left scheduled. The
        // row's ticking therefore stopped with the watch.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // no row ticks on

        List<Token> kept = TokenStore.get();
        kept.add(totp);
        // Writes the two-token list through TokenStore. Emptying the cache next shows that set
        // stored both, not only the cached copy.
        TokenStore.set(kept); // the cache itself
        clearStatic(null, "cache");
        assertEquals(2, TokenStore.get().size());
    }

    /** Each second the bar advances while the code holds; a new step resets it and shows both new codes. */
    @Test
    public void rowTicksKeepTheBarAndBothCodesLive() throws Exception {
        // A type 5 token with a 2-second timer, so a new step comes within 2 s.
        Token t = token(5, 2, 0);
        t.setTwoWay(true);
        t.setServerKey("09876543210987654321".getBytes(StandardCharsets.US_ASCII));
        TokensAdapter adapter = new TokensAdapter(Collections.singletonList(t));
        TokensAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        View row = holder.itemView;
        CircularProgressBar bar = row.findViewById(R.id.pbToken);
        // Starting just after a step boundary makes the bind fall in the step's first second, so
        // progress is 1.
        nextStep(2000);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(1, bar.getProgress(), 0); // first second of the step
        idle(); // the first tick
        assertEquals(2, bar.getProgress(), 0);
        nextStep(2000);
        // idleFor moves the looper's clock by one second, so the tick after the new step runs and
        // resets the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = System.currentTimeMillis();
        assertEquals(0, bar.getProgress(), 0);
        assertEquals(OTPAlgorithm.generateClientOTP(t, now), text(row, R.id.tvClientOTP));
        assertEquals(OTPAlgorithm.generateServerOTP(t, now), text(row, R.id.tvServerOTP));
        assertNotEquals(text(row, R.id.tvClientOTP), text(row, R.id.tvServerOTP));
    }

    private static void nextStep(long ms) throws InterruptedException {
        // Busy-waits until the wall clock crosses into the next multiple of ms. With ms 2000, at
        // 3999 ms it returns once 4000 ms is reached.
        long step = System.currentTimeMillis() / ms;
        while (System.currentTimeMillis() / ms == step) Thread.sleep(5);
    }

    /** The type picks the moving factor: RFC 4226's HOTP values for the counter or time step. */
    @Test
    public void codesFollowTheTokenType() throws Exception {
        // Type 4 uses the counter: counter 1 gives RFC 4226's 287082.
        assertEquals("287082", OTPAlgorithm.generateClientOTP(token(4, 60, 1), 0));
        // Type 0 also ignores time: counter 9 gives 520489.
        assertEquals("520489", OTPAlgorithm.generateClientOTP(token(0, 60, 9), 999_000));
        // 65 s over the 30-second timer is step 2, which gives 359152.
        assertEquals("359152", OTPAlgorithm.generateClientOTP(token(5, 30, 0), 65_000)); // full timer
        // 185 s over 60 s is step 3, which gives 969429.
        assertEquals("969429", OTPAlgorithm.generateClientOTP(token(5, 0, 0), 185_000)); // 60 s when 0
        // 125 s over half of 60, that is 30 s, is step 4, which gives 338314.
        assertEquals("338314", OTPAlgorithm.generateClientOTP(token(1, 60, 0), 125_000)); // half timer
        // 155 s over 30 s is step 5, which gives 254676.
        assertEquals("254676", OTPAlgorithm.generateClientOTP(token(1, 0, 0), 155_000)); // 30 s when 0
        // 16 big-endian bytes: the counter 7, then step 4 (125 s over half the 60-second timer).
        byte[] counterAndStep = ByteBuffer.allocate(16).putLong(7).putLong(4).array();
        assertEquals(OtpTabTest.code(RFC_KEY, counterAndStep, 6, false), OTPAlgorithm.generateClientOTP(token(3, 60, 7), 125_000));
        assertEquals("Server OTP unavailable", OTPAlgorithm.generateClientOTP(token(2, 60, 0), 0));

        Token t = token(4, 60, 0);
        t.setChecksum(true);
        // Counter 0 gives RFC 4226's 755224, followed by a check digit.
        assertEquals("7552243", OTPAlgorithm.generateClientOTP(t, 0));
        assertEquals("", OTPAlgorithm.generateServerOTP(t, 0)); // one-way
        t.setTwoWay(true);
        t.setServerKey(RFC_KEY);
        // The client key is zeroed, so the expected server code can only come from the server key.
        t.setClientKey(new byte[20]);
        assertEquals("7552243", OTPAlgorithm.generateServerOTP(t, 0));
    }

    private static Token token(int type, int timer, long counter) {
        Token t = new Token();
        t.setType(type);
        t.setTimer(timer);
        t.setCounter(counter);
        t.setDigits(6);
        t.setClientKey(RFC_KEY);
        return t;
    }

    /**
     * Reads a TextView's text inside a row by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
