package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melmero.reflective.server.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

// Edit a reflection, voice notes, playback, comments: each from the main screen's history page, through
// the user's ray (RayActivity), against the local server
public class ReflectionJobsTest extends AppTest {

    // ---------------------------------------------------------------- edit a reflection, its styled text, a remark

    @Test
    public void editTextReflectionPhotoCaptionAndRayRemark() throws Exception {
        State.Login alice = signIn("alice", "secret1");
        String rayId = newId();
        String textId = reflect(alice, rayId, "Morning walk", 4, null, "Reflection[remark]", "Sunny day",
                "Reflection[style_id]", "0");
        String photoId = reflect(alice, rayId, "Morning walk", 0, PNG, "Reflection[description]", "Old caption");
        api(alice, "ray-edit", null, "id", rayId, "Ray[remark]", "Bring water");

        RayActivity ray = openOwnRay("Morning walk");
        RecyclerView list = ray.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && rowWith(list, "Old caption") != null);

        // the text: new words in another style
        ((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Sunny day")).btnEdit.performClick();
        clickPopupItem(R.id.action_edit);
        ReflectionTextEditActivity textEdit = startNext(ray, ReflectionTextEditActivity.class);
        TextView text = textEdit.findViewById(R.id.remark);
        Menu menu = textEdit.<Toolbar>findViewById(R.id.toolbar).getMenu();
        text.setText("");
        idle();
        assertTrue(!menu.findItem(R.id.action_submit).isVisible()); // no empty text
        text.setText("Rainy day");
        idle();
        assertTrue(menu.findItem(R.id.action_submit).isVisible());
        RecyclerView styles = textEdit.findViewById(R.id.list);
        rowWith(styles, "");
        styles.findViewHolderForAdapterPosition(2).itemView.performClick();
        int style = (int) styles.getAdapter().getItemId(2);
        shadowOf(textEdit).clickMenuItem(R.id.action_submit);
        waitFor(textEdit::isFinishing);
        returnResult(ray, textEdit);
        assertEquals("Rainy day", serverReflection(textId).remark);
        assertEquals(style, serverReflection(textId).style_id);
        assertNotNull(rowWith(list, "Rainy day"));

        // the photo's caption and remark
        ((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Old caption")).btnEdit.performClick();
        clickPopupItem(R.id.action_edit);
        ReflectionEditActivity edit = startNext(ray, ReflectionEditActivity.class);
        edit.<TextView>findViewById(R.id.edit_description).setText("New caption");
        edit.<TextView>findViewById(R.id.edit_remark).setText("Shot at dawn");
        shadowOf(edit).clickMenuItem(R.id.action_submit);
        waitFor(edit::isFinishing);
        returnResult(ray, edit);
        assertEquals("New caption", serverReflection(photoId).description);
        assertEquals("Shot at dawn", serverReflection(photoId).remark);
        assertNotNull(rowWith(list, "Shot at dawn"));

        // the ray's remark
        View showRemark = ray.findViewById(R.id.show_remark);
        assertEquals(View.VISIBLE, showRemark.getVisibility());
        showRemark.performClick();
        RemarkActivity remark = startNext(ray, RemarkActivity.class);
        assertEquals("Bring water", remark.<TextView>findViewById(R.id.view_remark).getText().toString());
        remark.findViewById(R.id.edit_button).performClick();
        remark.<TextView>findViewById(R.id.edit_remark).setText("Bring water and a hat ");
        remark.findViewById(R.id.submit_button).performClick();
        waitFor(() -> remark.findViewById(R.id.edit_button).getVisibility() == View.VISIBLE);
        assertEquals("Bring water and a hat", serverRay(rayId).remark);
        remark.onBackPressed();
        returnResult(ray, remark);
        ray.findViewById(R.id.show_remark).performClick();
        assertEquals("Bring water and a hat", startNext(ray, RemarkActivity.class).<TextView>findViewById(R.id.view_remark)
                .getText().toString());
    }

    // ---------------------------------------------------------------- voice notes

    @Test
    public void listRecordAttachDetachAndDeleteVoiceNotes() throws Exception {
        State.Login alice = signIn("alice", "secret1");
        String rayId = newId();
        String photoId = reflect(alice, rayId, "Harbour", 0, PNG, "Reflection[description]", "Boats");
        String oldNote = reflect(alice, rayId, "Harbour", 2, ALAW, "reflection_ids", photoId);

        RayActivity ray = openOwnRay("Harbour");
        RecyclerView list = ray.findViewById(R.id.list);
        waitFor(() -> rowWith(list, "Boats") != null);
        ((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Boats")).btnEdit.performClick();
        clickPopupItem(R.id.action_voice_notes);
        VoiceNoteActivity notes = startNext(ray, VoiceNoteActivity.class);
        RecyclerView noteList = notes.findViewById(R.id.list);
        View record = notes.findViewById(R.id.record);
        waitFor(() -> record.isEnabled() && rowAt(noteList, 0) instanceof VoiceNoteAdapter.ViewHolder);
        assertEquals(1, noteList.getAdapter().getItemCount());
        assertTrue(((VoiceNoteAdapter.ViewHolder) rowAt(noteList, 0)).radio.isChecked());

        // a long press records over the attached note (once confirmed, the microphone allowed); a tap stops and posts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record.performLongClick();
        confirm();
        runServices(AudioRecorderService.class);
        assertTrue(AudioRecorderService.isRunning());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.recording_layout).getVisibility());
        // what the microphone gave (Robolectric's recorder writes nothing)
        Files.write(new File(Uri.parse(AudioRecorderService.getUri()).getPath()).toPath(), ALAW);
        record.performClick();
        runServices(AudioRecorderService.class);
        waitFor(() -> state().voiceNotes().size() == 2 && noteList.getAdapter().getItemCount() == 2);
        String newNote = serverReflection(photoId).voice_note_id;
        assertTrue(!newNote.equals(oldNote));
        assertEquals(View.GONE, notes.findViewById(R.id.recording_layout).getVisibility());
        assertTrue(((VoiceNoteAdapter.ViewHolder) rowAt(noteList, 0)).radio.isChecked());
        assertTrue(!((VoiceNoteAdapter.ViewHolder) rowAt(noteList, 1)).radio.isChecked());
        // the recording goes up from the queue
        waitFor(() -> {
            runServices(SyncService.class);
            return !serverReflection(photoId).voice_note_data.isEmpty();
        });

        // the old note attached instead, then none (confirmed), then the new one deleted (confirmed)
        ((VoiceNoteAdapter.ViewHolder) rowAt(noteList, 1)).radio.performClick();
        waitFor(() -> oldNote.equals(serverReflection(photoId).voice_note_id));
        ((VoiceNoteAdapter.ViewHolder) rowAt(noteList, 1)).radio.performClick();
        confirm();
        waitFor(() -> serverReflection(photoId).voice_note_id.isEmpty());
        assertTrue(!((VoiceNoteAdapter.ViewHolder) rowAt(noteList, 1)).radio.isChecked());
        ((VoiceNoteAdapter.ViewHolder) rowAt(noteList, 0)).btnDelete.performClick();
        confirm();
        waitFor(() -> state().voiceNotes().size() == 1 && noteList.getAdapter().getItemCount() == 1);
        assertEquals(oldNote, state().voiceNotes().get(0).id);

        // back on the ray, the reflection has no note to play
        notes.onBackPressed();
        returnResult(ray, notes);
        assertEquals(View.GONE, ((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Boats")).voiceNoteLayout.getVisibility());
    }

    // ---------------------------------------------------------------- audio playback and its notification

    @Test
    public void voiceNotePlaysAndIsPausedResumedAndStoppedFromItsNotification() throws Exception {
        State.Login alice = signIn("alice", "secret1");
        String rayId = newId();
        String photoId = reflect(alice, rayId, "Market", 0, PNG, "Reflection[description]", "Stalls");
        reflect(alice, rayId, "Market", 2, ALAW, "reflection_ids", photoId);

        RayActivity ray = openOwnRay("Market");
        RecyclerView list = ray.findViewById(R.id.list);
        waitFor(() -> rowWith(list, "Stalls") != null);
        NewsAdvancedAdapter.ViewHolder row = (NewsAdvancedAdapter.ViewHolder) rowWith(list, "Stalls");
        assertEquals(View.VISIBLE, row.voiceNoteLayout.getVisibility());
        row.btnVoiceNotePlayPause.performClick();
        runServices(AudioPlayerService.class);
        AudioPlayerService player = (AudioPlayerService) mServices.get(AudioPlayerService.class.getName()).get();
        waitWithClock(100, () -> AudioPlayerService.isPlaying() && !AudioPlayerService.isLoading());
        assertEquals(R.drawable.ic_pause_simple, shadowOf(((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Stalls"))
                .btnVoiceNotePlayPause.getDrawable()).getCreatedFromResId());

        // the notification's own buttons
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals("Market", shadowOf(notification).getContentTitle().toString());
        assertEquals(player.getString(R.string.action_pause), notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        waitFor(() -> !AudioPlayerService.isPlaying());
        notification = shadowOf(player).getLastForegroundNotification();
        assertEquals(player.getString(R.string.action_play), notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        waitFor(AudioPlayerService::isPlaying);

        // swiping the notification away stops the player
        notification.deleteIntent.send();
        idle();
        runServices(AudioPlayerService.class);
        assertTrue(!AudioPlayerService.isPlaying() && mServices.isEmpty());
        assertEquals(R.drawable.ic_play_simple, shadowOf(((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Stalls"))
                .btnVoiceNotePlayPause.getDrawable()).getCreatedFromResId());

        // played to its end (20 s), the player stops by itself
        ((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Stalls")).btnVoiceNotePlayPause.performClick();
        runServices(AudioPlayerService.class);
        waitWithClock(() -> {
            runServices(AudioPlayerService.class);
            return mServices.isEmpty();
        });
        assertTrue(!AudioPlayerService.isPlaying());
    }

    // ---------------------------------------------------------------- comments

    @Test
    public void commentsListPostWithTagEditDeleteAndArriveLive() throws Exception {
        State.Login alice = signIn("alice", "secret1");
        State.Login bob = state().createUser("bob", "secret2", "bob@example.com");
        String rayId = newId();
        String reflectionId = reflect(alice, rayId, "Lake trip", 4, null, "Reflection[remark]", "Cold water");
        api(bob, "comment-create", null, "Comment[reflection_id]", reflectionId, "Comment[info]", "Brave!");

        RayActivity ray = openOwnRay("Lake trip");
        RecyclerView list = ray.findViewById(R.id.list);
        waitFor(() -> rowWith(list, "Cold water") != null);
        ((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Cold water")).commentsLayout.performClick();
        CommentActivity activity = startNext(ray, CommentActivity.class);
        assertEquals("Comments", title(activity));
        inFront(activity);
        RecyclerView comments = activity.findViewById(R.id.comments);
        waitFor(() -> rowWith(comments, "Brave!") != null);

        // nothing typed, nothing to send
        CustomEditText edit = activity.findViewById(R.id.comment);
        View submit = activity.findViewById(R.id.submit);
        assertEquals(View.INVISIBLE, submit.getVisibility());

        // "@bo" offers bob; picking him tags him
        edit.requestFocus();
        edit.getText().append("@bo");
        waitFor(() -> edit.getAdapter().getCount() == 1 && edit.isPopupShowing());
        clickDropDownItem(0);
        edit.getText().append("thanks");
        tapShown(submit);
        waitFor(() -> rowWith(comments, "thanks") != null && state().comments().size() == 2);
        State.Comment posted = state().comments().get(1);
        assertEquals("@[1:" + bob.id + ":bob] thanks", posted.info);
        boolean told = false;
        for (State.Notif n : state().notificationsFor(bob.id)) {
            told |= n.type == 35 && n.comment_id.equals(posted.id);
        }
        assertTrue("bob is told he was tagged", told);
        assertEquals("@bob thanks", ((CommentAdapter.ViewHolder) rowWith(comments, "thanks")).info.getText().toString());

        // edit: the tag stays a tag
        ((CommentAdapter.ViewHolder) rowWith(comments, "thanks")).itemView.performLongClick();
        clickPopupItem(R.id.action_edit);
        CommentEditActivity editor = startNext(activity, CommentEditActivity.class);
        CustomEditText editText = editor.findViewById(R.id.edit_comment);
        editText.setText("");
        assertTrue(!editor.findViewById(R.id.submit).isEnabled());
        // two tags cut at once both go, and the rest stays plain text
        editText.setText("@[1:" + bob.id + ":bob] @[1:" + bob.id + ":bob] thanks");
        editText.getText().delete(0, "@bob @bob".length());
        assertEquals(" thanks", editText.getFullText().toString());
        editText.setText(posted.info);
        editText.getText().append(" a lot");
        editor.findViewById(R.id.submit).performClick();
        waitFor(editor::isFinishing);
        returnResult(activity, editor);
        assertEquals("@[1:" + bob.id + ":bob] thanks a lot", state().comments().get(1).info);
        assertNotNull(rowWith(comments, "thanks a lot"));

        // bob comments meanwhile, edits, deletes: it comes through the poll
        api(bob, "comment-create", null, "Comment[reflection_id]", reflectionId, "Comment[info]", "See you there");
        waitWithClock(() -> rowWith(comments, "See you there") != null);
        api(bob, "comment-typing", null, "reflection_id", reflectionId, "typing", "1");
        TextView typing = activity.findViewById(R.id.typing);
        waitWithClock(typing::isShown);
        assertEquals("Someone is typing…", typing.getText().toString());
        String brave = state().comments().get(0).id;
        api(bob, "comment-edit", null, "id", brave, "Comment[info]", "Brave, really!");
        waitWithClock(() -> rowWith(comments, "Brave, really!") != null);
        api(bob, "comment-delete", null, "id", brave);
        waitWithClock(() -> rowWith(comments, "Brave") == null);

        // delete
        ((CommentAdapter.ViewHolder) rowWith(comments, "thanks a lot")).itemView.performLongClick();
        clickPopupItem(R.id.action_delete);
        waitFor(() -> rowWith(comments, "thanks a lot") == null);
        assertEquals(1, state().comments().size());

        // back on the ray: the count and the latest comments
        activity.onBackPressed();
        returnResult(ray, activity);
        NewsAdvancedAdapter.ViewHolder row = (NewsAdvancedAdapter.ViewHolder) rowWith(list, "Cold water");
        assertEquals("1", row.comments.getText().toString());
        assertTrue(row.commentsText.getText().toString().contains("bob See you there"));
    }

    // A refusal of the server (the reflection deleted meanwhile from another device): the typed text stays, the reason shows
    @Test
    public void refusedCommentOrEditKeepsTheTextAndShowsWhy() throws Exception {
        State.Login alice = signIn("alice", "secret1");
        String rayId = newId();
        String id = reflect(alice, rayId, "Pier", 0, PNG, "Reflection[description]", "Waves");
        RayActivity ray = openOwnRay("Pier");
        RecyclerView list = ray.findViewById(R.id.list);
        waitFor(() -> rowWith(list, "Waves") != null);
        ((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Waves")).commentsLayout.performClick();
        CommentActivity comments = startNext(ray, CommentActivity.class);
        ((NewsAdvancedAdapter.ViewHolder) rowWith(list, "Waves")).btnEdit.performClick();
        clickPopupItem(R.id.action_edit);
        ReflectionEditActivity edit = startNext(ray, ReflectionEditActivity.class);
        api(alice, "reflection-delete", null, "id", id);

        CustomEditText comment = comments.findViewById(R.id.comment);
        comment.setText("Nice waves");
        comments.findViewById(R.id.submit).performClick();
        waitFor(() -> hasText(comments.getWindow().getDecorView(), "The reflection does not exist."));
        assertEquals("Nice waves", comment.getText().toString());
        assertTrue(state().comments().isEmpty());

        edit.<TextView>findViewById(R.id.edit_description).setText("Big waves");
        shadowOf(edit).clickMenuItem(R.id.action_submit);
        waitFor(() -> hasText(edit.getWindow().getDecorView(), "The reflection does not exist."));
        assertTrue(!edit.isFinishing());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.form).getVisibility());
        assertEquals("Big waves", edit.<TextView>findViewById(R.id.edit_description).getText().toString());
    }

    // ---------------------------------------------------------------- the server, as another device of a user

    // Calls `function` as `who` (form POST, or multipart when a file goes along as reflection_file named by the last
    // value); returns the JSON
    static String api(State.Login who, String function, byte[] file, String... keyValues) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(App.REST_API_URL + "/" + function).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + who.authKey);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (file == null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            for (int i = 0; i < keyValues.length; i += 2) {
                body.write(((i == 0 ? "" : "&") + URLEncoder.encode(keyValues[i], "UTF-8") + "="
                        + URLEncoder.encode(keyValues[i + 1], "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=B0UNDARY");
            for (int i = 0; i < keyValues.length; i += 2) {
                body.write(("--B0UNDARY\r\nContent-Disposition: form-data; name=\"" + keyValues[i] + "\"\r\n\r\n"
                        + keyValues[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--B0UNDARY\r\nContent-Disposition: form-data; name=\"reflection_file\"; filename=\""
                    + keyValues[keyValues.length - 1] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write("\r\n--B0UNDARY--".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
        int code = connection.getResponseCode();
        try (InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(text, 200, code);
            return text;
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Reflects into ray `rayId` of `who` (a public ray `rayDescription` when new): a text (media_type 4, the text in
    // its remark) or, with a file, that media; returns the reflection's id
    static String reflect(State.Login who, String rayId, String rayDescription, int mediaType, byte[] file, String... fields)
            throws Exception {
        String id = newId();
        String[] base = {"id", "", "type", "0", "Ray[id]", rayId, "Ray[description]", rayDescription, "Ray[privacy]", "3",
                "Ray[lat]", "52.52", "Ray[lng]", "13.40", "Reflection[id]", id, "media_type", Integer.toString(mediaType),
                "Reflection[lat]", "52.52", "Reflection[lng]", "13.40", "step", file == null ? "0" : "1"};
        List<String> all = new ArrayList<>(Arrays.asList(base));
        all.addAll(Arrays.asList(fields));
        if (file != null) {
            all.addAll(Arrays.asList("data_file_name", mediaType == 0 ? "photo.png" : "note.wav"));
        }
        api(who, "ray-reflect", file, all.toArray(new String[0]));
        return id;
    }

    // A 1x1 PNG
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    // 20 s of A-law silence as a WAV file: Robolectric has no decoder for it, so the player plays it on its own clock
    // (its audio track would take PCM in at once)
    static final byte[] ALAW = alaw(160000);

    static byte[] alaw(int samples) {
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 6)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        while (b.hasRemaining()) {
            b.put((byte) 0xD5);
        }
        return b.array();
    }

    State.Reflection serverReflection(String id) {
        for (State.Reflection f : state().reflections()) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    State.Ray serverRay(String id) {
        for (State.Ray r : state().rays()) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the screen, as a user touches it

    // Shows a page of the main screen's bottom navigation; returns the page's view
    static View showPage(MainActivity main, int pageId) {
        main.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(pageId);
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("PAGE_" + pageId).getView();
    }

    // Opens the user's ray from the history page of the main screen
    RayActivity openOwnRay(String rayDescription) {
        MainActivity main = startMain();
        RecyclerView rays = showPage(main, R.id.page_history).findViewById(R.id.rays);
        waitFor(() -> rowWith(rays, rayDescription) != null);
        ((RayListAdapter.ViewHolder) rowWith(rays, rayDescription)).description.performClick();
        return startNext(main, RayActivity.class);
    }

    // The view holder of `list` whose item shows `text` (the list laid out as on a screen)
    static RecyclerView.ViewHolder rowWith(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildViewHolder(list.getChildAt(i));
            }
        }
        return null;
    }

    static RecyclerView.ViewHolder rowAt(RecyclerView list, int position) {
        rowWith(list, "");
        return list.findViewHolderForAdapterPosition(position);
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    // Taps the item `itemId` of the popup menu shown last
    static void clickPopupItem(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no such item in the popup");
    }

    // Picks the suggestion at `position` from the drop-down of an auto-complete field
    static void clickDropDownItem(int position) {
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    // Taps "yes" in the confirmation shown last
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The window shown and focused, as the window manager does for the activity in front (drop-downs need it)
    static void inFront(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        idle();
    }

    // Hands the result `child` finished with back to `parent`, as Android does when the user is back on it
    static void returnResult(Activity parent, Activity child) {
        assertTrue("still open", child.isFinishing());
        shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    // Like waitFor, with the clock running in steps: delayed work comes due (the poll for pushes, a player's progress)
    static void waitWithClock(BooleanSupplier condition) {
        waitWithClock(1000, condition);
    }

    static void waitWithClock(int stepMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + PATIENCE;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Plays the system's part for these services: starts each one the app asked for, and ends each one it stopped or
    // that stopped itself (the app's other services are not run)
    final Map<String, ServiceController<?>> mServices = new HashMap<>();
    final List<Intent> mStarts = new ArrayList<>();

    @SafeVarargs
    final void runServices(Class<? extends Service>... types) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            mStarts.add(intent);
        }
        for (Intent intent : new ArrayList<>(mStarts)) {
            for (Class<? extends Service> type : types) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    mStarts.remove(intent);
                    mServices.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, null).create())
                            .withIntent(intent).startCommand(0, 1);
                }
            }
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<?> service = mServices.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (String name : new ArrayList<>(mServices.keySet())) {
            if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
                mServices.remove(name).destroy();
            }
        }
        idle();
    }
}
