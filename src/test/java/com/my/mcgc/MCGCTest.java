/*
 * Exercises the MCGC matchmaking client, mostly against a local RoomsServer and once against a
 * fake HTTP server with scripted answers. Each call gets put as its callback. await idles the main
 * looper until exactly one callback arrives, then ok or fail checks which of result and error came
 * back. as switches the session's user, so user 11 and user 22 take turns on the same objects.
 * Each user updates or loads before reading the other's changes.
 */
package com.my.mcgc;

import static com.my.mcgc.MCGCMatchParticipant.*;
import static org.junit.Assert.*;

import com.my.mcgc.server.RoomsServer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MCGCTest {
    RoomsServer srv;
    Object res;
    MCGCException err;
    /**
     * Written by the callback and polled by await. It is volatile so a write from another thread
     * is seen by the loop.
     */
    volatile int calls;

    /**
     * Each test gets a new RoomsServer, which down stops.
     */
    @Before public void up() throws Exception { MCGC.init(RuntimeEnvironment.getApplication()); srv = new RoomsServer(0); }
    @After public void down() { srv.stop(); }

    /**
     * The one callback for every call: it stores result and error and counts calls, so await can
     * tell one answer from none or two.
     */
    void put(Object r, MCGCException e) { res = r; err = e; calls++; }

    /**
     * The cast is unchecked, so T comes from the caller's target type, and a wrong type fails only
     * where the value is used.
     */
    @SuppressWarnings("unchecked") <T> T ok() throws Exception { await(); assertNull(err); return (T) res; }
    /**
     * Asserts a failure with no result and returns its code, so err has to be non-null here.
     */
    int fail() throws Exception { await(); assertNull(res); return err.getCode(); }
    /**
     * Polls every 5 ms for up to 15 s, idling the main looper so posted callbacks run, and fails
     * on timeout. Exactly one call is required, and the count is reset for the next await.
     */
    void await() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; calls == 0; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, calls);
        calls = 0;
    }
    /**
     * Starts a new session at the test server as the given user, and later calls act as that user.
     */
    void as(long id) { MCGCSession.start(srv.url(), id); }

    @Test public void twoPlayersMeetAndPlayToTheEnd() throws Exception {
        as(11);
        MCGCMatchRequest a = new MCGCMatchRequest();
        a.setSearchKey("duel");
        a.setSearchParam(0);
        a.create(this::put); ok();
        assertEquals(MCGCMatchRequestStatus.CREATED, a.status());
        // A new request belongs to its creator and has -1 as opponent until someone confirms.
        assertEquals(11, a.creatorId());
        assertEquals(-1, a.opponentId());
        as(22);
        MCGCMatchRequest.search(new MCGCSearchParams("duel", 0), this::put);
        List<MCGCMatchRequest> found = ok();
        assertEquals(1, found.size());
        MCGCMatchRequest b = found.get(0);
        // Confirming as 22 leaves the request waiting for the creator's confirmation.
        b.confirm(this::put); ok();
        assertEquals(MCGCMatchRequestStatus.WAITING_FOR_CONFIRM, b.status());
        MCGCMatch.createFromRequest(b, this::put);
        // A match can't be created before both sides confirm, and the error code is 57349.
        assertEquals(57349, fail());
        as(11);
        // The creator declining clears the opponent, so 22 confirms again.
        a.decline(this::put); ok();
        assertEquals(-1, a.opponentId());
        as(22);
        b.confirm(this::put); ok();
        as(11);
        // 11's request object is stale, so it reloads to see opponent 22.
        MCGCMatchRequest.load(this::put);
        a = ((List<MCGCMatchRequest>) ok()).get(0);
        assertEquals(22, a.opponentId());
        a.confirm(this::put); ok();
        assertEquals(MCGCMatchRequestStatus.READY_TO_PLAY, a.status());
        // Once both sides have confirmed, the status is READY_TO_PLAY, the match can be created
        // and the creator starts as FIRST.
        MCGCMatch.createFromRequest(a, this::put);
        MCGCMatch ma = ok();
        assertEquals(FIRST, ma.getCurrentPlayerParticipant());
        ma.sendReady(new MCGCMatchTurn("s1"), this::put); ok();
        // The creator sends its start data and sets SECOND to move first, and the match is still
        // CREATED afterwards.
        ma.sendParticipantOrder(SECOND, this::put); ok();
        assertEquals(MCGCMatchStatus.CREATED, ma.status());
        as(22);
        b.update(this::put); ok();
        // 22 finds the match through NOT_FINISHED and sees itself as SECOND, along with FIRST's
        // start data and ready flag.
        MCGCMatch.load(MCGCMatchFilter.NOT_FINISHED, this::put);
        MCGCMatch mb = ((List<MCGCMatch>) ok()).get(0);
        assertEquals(SECOND, mb.getCurrentPlayerParticipant());
        assertEquals("s1", mb.getParticipantStartData(FIRST));
        assertTrue(mb.isParticipantReady(FIRST));
        // Ready with no data. Since SECOND was set to move first, SECOND holds the turn, and
        // sending t1 passes it to FIRST.
        mb.sendReady(null, this::put); ok();
        assertEquals(SECOND, mb.currentTurnParticipant());
        mb.sendTurn(new MCGCMatchTurn("t1"), this::put); ok();
        assertEquals(FIRST, mb.currentTurnParticipant());
        as(11);
        // 11 sees t1 only after update, then plays t2 and ends the match in a draw.
        ma.update(this::put); ok();
        assertEquals("t1", ma.lastTurn().data());
        ma.sendTurn(new MCGCMatchTurn("t2"), this::put); ok();
        ma.finish(MCGCMatchResult.DRAW, this::put); ok();
        assertEquals(MCGCMatchStatus.FINISHED, ma.status());
        as(22);
        // loadTurns returns both turns oldest first, and afterwards the draw result is visible to
        // 22.
        mb.loadTurns(this::put);
        List<MCGCMatchTurn> turns = ok();
        assertEquals(2, turns.size());
        assertEquals("t1", turns.get(0).data());
        assertEquals("t2", turns.get(1).data());
        assertEquals(MCGCMatchResult.DRAW, mb.result());
        MCGCMatch.load(MCGCMatchFilter.FINISHED, this::put);
        assertEquals(mb.matchId(), ((List<MCGCMatch>) ok()).get(0).matchId());
        as(11);
        // Deleting marks the request DELETED, and a later load returns nothing.
        a.delete(this::put); ok();
        assertEquals(MCGCMatchRequestStatus.DELETED, a.status());
        MCGCMatchRequest.load(this::put);
        assertTrue(((List<?>) ok()).isEmpty());
    }

    @Test public void errorsReachTheCallback() throws Exception {
        as(11);
        // Confirming a request that was never created fails with 57346.
        new MCGCMatchRequest().confirm(this::put);
        assertEquals(57346, fail());
        String url = srv.url();
        // With the server stopped, createFromRequest on an unconfirmed request still reports
        // 57349, while load reports -1.
        srv.stop();
        MCGCSession.start(url, 11);
        MCGCMatch.createFromRequest(new MCGCMatchRequest(), this::put);
        assertEquals(57349, fail());
        MCGCMatch.load(MCGCMatchFilter.ALL, this::put);
        assertEquals(-1, fail());
    }

    @Test public void jsonRules() throws Exception {
        // Each request to the fake server takes the next queued answer whatever its path, so these
        // bodies must stay in the order of the calls below.
        ArrayDeque<String> answers = new ArrayDeque<>(List.of(
                "{\"data\":[{\"req_id\":5,\"user_id\":0,\"opponent_id\":7,\"confirm1\":2,\"confirm2\":1,\"key\":\"k\"}]}",
                "{\"data\":{\"param\":4}}",
                "{\"data\":[{\"id\":3,\"player1\":0,\"player2\":7,\"player1_ready\":2,\"player2_ready\":1,\"round_status\":2,\"last_turn\":{\"data\":\"x\"}}]}",
                "{\"data\":{\"id\":3}}"));
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> { byte[] b = answers.poll().getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        fake.start();
        try {
            MCGCSession.start("http://127.0.0.1:" + fake.getAddress().getPort(), 7);
            MCGCMatchRequest.load(this::put);
            MCGCMatchRequest r = ((List<MCGCMatchRequest>) ok()).get(0);
            // An id of 0 reads as -1, and a confirm or ready flag of 1 is true while 2 is false.
            assertEquals(-1, r.creatorId());
            assertFalse(r.isCreatorConfirmed());
            assertTrue(r.isOpponentConfirmed());
            // The update answer carries only param. searchParam becomes 4, while key, opponent and
            // confirm keep their loaded values.
            r.update(this::put); ok();
            assertEquals(4, r.searchParam());
            assertEquals("k", r.searchKey());
            assertEquals(7, r.opponentId());
            assertTrue(r.isOpponentConfirmed());
            MCGCMatch.load(MCGCMatchFilter.ALL, this::put);
            MCGCMatch m = ((List<MCGCMatch>) ok()).get(0);
            assertEquals(-1, m.getPlayerId(FIRST));
            assertFalse(m.isParticipantReady(FIRST));
            assertTrue(m.isParticipantReady(SECOND));
            // round_status 2 makes SECOND the current player.
            assertEquals(SECOND, m.getCurrentPlayerParticipant());
            // A match update that answers only the id resets player2 to -1 and its ready flag to
            // false, and the status reads CREATED. The last turn loaded before stays "x".
            m.update(this::put); ok();
            assertEquals(-1, m.getPlayerId(SECOND));
            assertFalse(m.isParticipantReady(SECOND));
            assertEquals(MCGCMatchStatus.CREATED, m.status());
            assertEquals("x", m.lastTurn().data());
        } finally {
            fake.stop(0);
        }
    }
}
