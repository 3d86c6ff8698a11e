package com.melmero.reflective;

import static com.melmero.reflective.ChatJobsTest.call;
import static com.melmero.reflective.ChatJobsTest.newId;
import static com.melmero.reflective.ChatJobsTest.openChat;
import static com.melmero.reflective.ChatJobsTest.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melmero.reflective.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

// Calls: from ChatActivity and pushed by the server, with bob's phone acting through the server and the engine
public class CallJobsTest extends AppTest {
    private static final List<ServiceController<VoIPService>> sServices = new ArrayList<>();
    private State.Login alice;
    private State.Login bob;

    @Before
    public void users() {
        alice = signIn("alice", "secret-1");
        bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(alice.id, bob.id);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    // The service's instance outlives the test in the class loader: Android would have destroyed it with the app
    @After
    public void destroyServices() {
        for (ServiceController<VoIPService> service : sServices) {
            if (VoIPService.getSharedInstance() == service.get()) {
                service.destroy();
            }
        }
        sServices.clear();
    }

    @Test
    public void voiceCallFromTheChatIsAcceptedByTheOtherSideAndEnded() throws Exception {
        ChatActivity chat = openChat(Chat.newUser(bob.id, "bob", null));
        MenuItem voiceCall = menu(chat).findItem(R.id.action_voice_call);
        assertTrue(voiceCall.isEnabled());
        menu(chat).performIdentifierAction(R.id.action_voice_call, 0);

        ServiceController<VoIPService> service = startedService();
        VoIPActivity screen = startedActivity(VoIPActivity.class).get();
        TextView status = screen.findViewById(R.id.status);
        assertEquals("bob", ((TextView) screen.findViewById(R.id.username)).getText().toString());
        waitFor(() -> service.get().getStatus() == VoIPService.Status.CALLING);
        assertEquals("Calling…", status.getText().toString());
        assertShown(screen.findViewById(R.id.end_call_button));
        assertFalse(menu(chat).findItem(R.id.action_voice_call).isEnabled());

        // bob's phone rings (push 41 with the channel and his token); he accepts and his engine joins the channel
        Map<String, String> ring = push(bob, "41");
        assertEquals(service.get().getChatItem().channel_name, ring.get("channel_name"));
        assertEquals("2", ring.get("media_type"));
        call(server, bob, "voip-call-accept", "channel_name", ring.get("channel_name"), "device_id", "bob-phone");
        Phone phone = new Phone();
        RtcEngine engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "", phone);
        engine.joinChannel(ring.get("token"), ring.get("channel_name"), "", bob.id);
        waitFor(() -> service.get().getStatus() == VoIPService.Status.IN_CALL);
        assertEquals(bob.id, service.get().getRemoteUserId());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toolbar).getVisibility());
        assertEquals("Call", title(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("1:0"));

        // alice mutes her microphone and hangs up: bob's phone hears it from the server and from the engine
        tapShown(screen.findViewById(R.id.microphone_button));
        assertTrue(service.get().getMicrophoneOff());
        tapShown(screen.findViewById(R.id.end_call_button));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(screen.isFinishing());
        waitFor(() -> phone.events.contains("offline " + alice.id));
        waitFor(() -> push(bob, "42") != null);
        assertEquals("0", push(bob, "42").get("reason"));
        idle();
        assertTrue(menu(chat).findItem(R.id.action_voice_call).isEnabled());
    }

    @Test
    public void incomingCallIsAcceptedFromItsNotification() throws Exception {
        Phone phone = ring(bob, "bob-phone");
        ServiceController<VoIPService> service = startedService();
        ActivityController<VoIPActivity> screen = startedActivity(VoIPActivity.class);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.incoming_call_buttons_layout).getVisibility());
        assertEquals("Reflective voice call", ((TextView) screen.get().findViewById(R.id.status)).getText().toString());

        android.app.Notification ringing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("bob", ringing.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Accept", ringing.actions[1].title.toString());
        ringing.actions[1].actionIntent.send();
        // the call screen is single-top: the accept comes to the one showing
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor(() -> service.get().getStatus() == VoIPService.Status.IN_CALL);
        assertEquals(View.GONE, screen.get().findViewById(R.id.incoming_call_buttons_layout).getVisibility());
        assertShown(screen.get().findViewById(R.id.end_call_button));
        waitFor(() -> phone.events.contains("joined " + alice.id));

        // bob hangs up
        call(server, bob, "voip-call-end", "to_user_id", Integer.toString(alice.id), "channel_name", phone.channel, "device_id", "bob-phone");
        phone.engine.leaveChannel();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void incomingCallDeclinedOnTheCallScreenTellsTheCallersPhone() throws Exception {
        Phone phone = ring(bob, "bob-phone");
        ServiceController<VoIPService> service = startedService();
        VoIPActivity screen = startedActivity(VoIPActivity.class).get();

        screen.findViewById(R.id.decline_button).performClick();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> push(bob, "43") != null);
        assertEquals(phone.channel, push(bob, "43").get("channel_name"));
        service.destroy();
        assertTrue(screen.isFinishing());
        assertNull(missedCall());
    }

    @Test
    public void unansweredIncomingCallLeavesAMissedCallThatCallsBack() throws Exception {
        ring(bob, "bob-phone");
        ServiceController<VoIPService> service = startedService();
        startedActivity(VoIPActivity.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Settings.getInt("VoIP.noAnswerTimeout")));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        android.app.Notification missed = missedCall();
        assertNotNull(missed);
        assertEquals("Missed voice call", missed.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        // "Call back" calls bob again
        assertEquals("Call back", missed.actions[0].title.toString());
        missed.actions[0].actionIntent.send();
        startedActivity(NotificationClickActivity.class);
        assertNull(missedCall());
        ServiceController<VoIPService> callBack = startedService();
        assertTrue(callBack.get().isOutgoing());
        waitFor(() -> state().pushesFor(bob.id).stream().filter(p -> "41".equals(p.data.get("msg_type"))).count() == 1);
        assertEquals(Integer.toString(alice.id), push(bob, "41").get("user_id"));
    }

    @Test
    public void anOutgoingCallDeclinedOrUnansweredShowsWhyAndOffersACallBackOnlyWhenUnanswered() throws Exception {
        ChatActivity chat = openChat(Chat.newUser(bob.id, "bob", null));
        menu(chat).performIdentifierAction(R.id.action_voice_call, 0);
        ServiceController<VoIPService> declined = startedService();
        VoIPActivity screen = startedActivity(VoIPActivity.class).get();
        waitFor(() -> push(bob, "41") != null);
        Map<String, String> ring = push(bob, "41");

        call(server, bob, "voip-call-decline", "caller_user_id", Integer.toString(alice.id), "caller_device_id", ring.get("device_id"),
                "channel_name", ring.get("channel_name"), "device_id", "bob-phone");
        poll(() -> declined.get().getStatus() == VoIPService.Status.ENDED);
        assertEquals("Call declined", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cancel_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.call_back_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Settings.getInt("VoIP.busyTimeout")));
        assertTrue(shadowOf(declined.get()).isStoppedBySelf());
        declined.destroy();
        idle();

        menu(chat).performIdentifierAction(R.id.action_voice_call, 0);
        ServiceController<VoIPService> service = startedService();
        screen = startedActivity(VoIPActivity.class).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Settings.getInt("VoIP.noAnswerTimeout")));
        assertEquals(VoIPService.Status.ENDED, service.get().getStatus());
        assertEquals("No answer", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_back_layout).getVisibility());
        // the server tells bob's phone the call is over
        waitFor(() -> push(bob, "42") != null);
    }

    @Test
    public void aSecondCallWhileOneRingsIsAnsweredBusy() throws Exception {
        ring(bob, "bob-phone");
        ServiceController<VoIPService> service = startedService();
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        ring(carol, "carol-phone");

        poll(() -> push(carol, "44") != null);
        assertEquals(bob.id, service.get().getChatItem().user_id);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    // ---------------------------------------------------------------- helpers

    // The other user's phone: its engine in the call's channel and what it hears there
    static class Phone extends IRtcEngineEventHandler {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        RtcEngine engine;
        String channel;

        @Override
        public void onUserJoined(int uid, int elapsed) {
            events.add("joined " + uid);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            events.add("offline " + uid);
        }
    }

    // caller's phone calls alice through the server and joins the channel, as the app does once voip-call-start answers
    Phone ring(State.Login caller, String device) throws Exception {
        Phone phone = new Phone();
        phone.channel = newId();
        String token = call(server, caller, "voip-call-start", "ChatItem[id]", newId(), "ChatItem[chat_id]", Chat.userIdToChatId(alice.id),
                "ChatItem[chat_type]", "0", "ChatItem[media_type]", "2", "ChatItem[channel_name]", phone.channel,
                "ChatItem[device_id]", device, "device_id", device).get("token").getAsString();
        phone.engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "", phone);
        phone.engine.joinChannel(token, phone.channel, "", caller.id);
        return phone;
    }

    // The last push of this type queued for the user
    Map<String, String> push(State.Login user, String type) {
        Map<String, String> last = null;
        for (State.PollItem item : state().pushesFor(user.id)) {
            if (type.equals(item.data.get("msg_type"))) {
                last = item.data;
            }
        }
        return last;
    }

    static android.view.Menu menu(ChatActivity chat) {
        return ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
    }

    static android.app.Notification missedCall() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.getChannelId().equals(Notification.getChannelId(Notification.NOTIFICATION_ID_MISSED_CALL))) {
                return notification;
            }
        }
        return null;
    }

    // The call service as Android runs it once the app asked for it (it comes through the poll for incoming calls)
    static ServiceController<VoIPService> startedService() {
        Intent intent = null;
        long end = System.currentTimeMillis() + PATIENCE;
        while (intent == null) {
            assertTrue("VoIPService not started", System.currentTimeMillis() < end);
            ChatJobsTest.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && !VoIPService.class.getName().equals(intent.getComponent().getClassName())) {
                intent = null;
            }
        }
        ServiceController<VoIPService> service = Robolectric.buildService(VoIPService.class, intent).create().startCommand(0, 1);
        sServices.add(service);
        idle();
        return service;
    }

    // The activity of this type the app started last, created the way Android would
    static <T extends android.app.Activity> ActivityController<T> startedActivity(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }
}
