/*
 * Creates and migrates the app's per-user SQLite database. SQL_SCRIPTS holds the whole schema
 * history as ordered steps, and its length is the version handed to SQLiteOpenHelper. A fresh
 * database replays every step through onCreate, while an existing one replays only the steps after
 * its stored version through onUpgrade, so both end with the same schema. execScript runs one
 * step's SQL statements and then any Java-side data migration tied to that step's version number.
 */
package com.melmero.reflective;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

/**
 * Several steps also rewrite data. Step 8 sets type 1 on rays without a to_user_id whose own
 * creator made one of their reflections. Step 21 sets media_type to 1 where is_video is 1 and to 0
 * otherwise. Step 35 seeds user_info with each friend creator's username and avatar taken from
 * that creator's newest reflection. Step 49 copies ray_privacy into a new table with an extra type
 * column set to 0 and renames it back, because SQLite's alter table cannot change a primary key.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Entry i moves the schema from version i to i+1, which is the number in each trailing // N
	 * label. Installed databases have already run the earlier entries and new ones replay all of
	 * them, so entries must only be appended; editing an existing entry would make fresh and
	 * upgraded databases differ. Later steps rely on earlier ones. For example, step 8 joins
	 * ray_reflection and reflection from step 1, and step 23 reads reflection.voice_note_id added
	 * in step 22.
	 */
	private static final String[][] SQL_SCRIPTS = {
		{ // 1
			"create table ray_query (ray_id char(32), reflection_id char(32), lat numeric, lng numeric, creator_id int, " +
				"reflected boolean, created_at int, primary key (ray_id, reflection_id))",
			"create index IX_ray_query_lat_lng on ray_query (lat, lng)",
			"create index IX_ray_query_reflection_id on ray_query (reflection_id)",
			"create table user_query (user_id int, device_id char(32), lat numeric, lng numeric, is_friend boolean, " +
				"is_family boolean, is_close boolean, username varchar(255), primary key (user_id, device_id))",
			"create index IX_user_query_lat_lng on user_query (lat, lng)",
			"create table ray_gallery (ray_id char(32), reflection_id char(32), reflection varchar(255), " +
				"created_at int, primary key (ray_id, reflection_id))",
			"create index IX_ray_gallery_reflection_id on ray_gallery (reflection_id)",
			"create table ray (id char(32) primary key, lat numeric, lng numeric, created_at int, creator_id int, " +
				"creator_username varchar(255), creator_avatar varchar(255), description varchar(100), complained boolean, " +
				"lifespan int, privacy int, to_user_id int)",
			"create table ray_reflection (ray_id char(32), reflection_id char(32), primary key (ray_id, reflection_id))",
			"create index IX_ray_reflection_reflection_id on ray_reflection (reflection_id)",
			"create table reflection (id char(32) primary key, lat numeric, lng numeric, reflection varchar(255), " +
				"reflection_original varchar(255), created_at int, creator_id int, creator_username varchar(255), " +
				"creator_avatar varchar(255), description varchar(100), complained boolean, comment_count int)",
			"create table user (id int primary key, avatar varchar(255), rays_count int, reflections_count int, " +
				"followers_count int, is_friend boolean, is_friend_request_received boolean, is_friend_request_sent boolean, is_following boolean)",
			"create table sync_queue (id integer primary key autoincrement, function_name varchar(50), params text)",
		},
		{ // 2
			"alter table ray_query add column is_local boolean",
		},
		{ // 3
			"alter table ray_reflection add column created_at int",
		},
		{ // 4
			"alter table ray_gallery add column is_video boolean",
		},
		{ // 5
			"alter table user add column show_location_enabled boolean",
		},
		{ // 6
			"alter table ray add column chat_enabled boolean",
			"alter table reflection add column chat_enabled boolean",
		},
		{ // 7
			"alter table ray add column creator_is_friend boolean",
			"alter table reflection add column creator_is_friend boolean",
		},
		{ // 8
			"alter table ray add column type int",
			"update ray set type = 1 where ifnull(to_user_id, 0) = 0 and " +
				"exists(select * from ray_reflection rr join reflection r on r.id = rr.reflection_id " +
				"where rr.ray_id = ray.id and r.creator_id = ray.creator_id)",
		},
		{ // 9
			"alter table user add column spotlights_count int",
			"alter table user add column points double",
			"alter table reflection add column flash_count int",
			"alter table reflection add column is_flashed boolean",
		},
		{ // 10
			"alter table reflection add column view_count int",
		},
		{ // 11
			"alter table ray_query add column privacy int",
		},
		{ // 12
			"alter table ray_gallery add column is_local boolean",
			"alter table ray_reflection add column is_local boolean",
		},
		{ // 13
			"alter table reflection add column is_favorite boolean",
		},
		{ // 14
			"alter table ray add column no_share boolean",
			"alter table reflection add column no_share boolean",
			"alter table reflection add column share_count int",
			"create table reflection_share (" +
				"reflection_id char(32), user_id int, username varchar(255), " +
				"created_at int, primary key (reflection_id, user_id))",
		},
		{ // 15
			"delete from ray_query where ifnull(reflection_id, '') = ''",
		},
		{ // 16
			"alter table ray add column no_reflect boolean",
			"alter table ray add column no_comment boolean",
			"alter table ray_reflection add column lat numeric",
			"alter table ray_reflection add column lng numeric",
		},
		{ // 17
			"create table ray_privacy (ray_id char(32), privacy int, user_id int, username varchar(255), " +
				"created_at int, primary key (ray_id, privacy, user_id))",
		},
		{ // 18
			"delete from user where id is null",
		},
		{ // 19
			"create table notification (id int primary key, p_type int, type int, created_at int, " +
				"viewed_at int, user_id int, ray_id char(32), reflection_id char(32), " +
				"comment_id char(32), lat numeric, lng numeric, username varchar(255), " +
				"avatar varchar(255), reflection varchar(255), group_id char(32), " +
				"group_count int, ray_type int, ray_creator_id int)",
			"create table ray_gallery_ex (ray_id char(32), reflection_id char(32), type int, reflection varchar(255), " +
				"created_at int, is_video boolean, is_local boolean, primary key (ray_id, reflection_id, type))",
			"create index IX_ray_gallery_ex_reflection_id on ray_gallery_ex (reflection_id)",
		},
		{ // 20
			"alter table reflection add column voice_note_data varchar(255)",
			"alter table reflection add column voice_note_data_original varchar(255)",
		},
		{ // 21
			"alter table ray_gallery add column media_type int",
			"alter table ray_gallery_ex add column media_type int",
			"update ray_gallery set media_type = case when is_video = 1 then 1 else 0 end",
			"update ray_gallery_ex set media_type = case when is_video = 1 then 1 else 0 end",
		},
		{ // 22
			"alter table reflection add column voice_note_id char(32)",
			"create table voice_note (id char(32) primary key, ray_id char(32), lat numeric, lng numeric, created_at int, " +
				"data varchar(255), data_original varchar(255), description varchar(100), is_local boolean)",
			"create index IX_voice_note_ray_id on voice_note (ray_id)",
		},
		{ // 23
			"alter table voice_note add column creator_id int",
			"update voice_note set creator_id = (select r.creator_id from reflection r where r.voice_note_id = voice_note.id limit 1)",
		},
		{ // 24
			"alter table reflection add column taken_at int",
			"update reflection set taken_at = created_at",
		},
		{ // 25
			"alter table user add column followers_enabled boolean",
		},
		{ // 26
			"alter table ray add column hide_username boolean",
			"alter table ray add column hide_avatar boolean",
			"alter table reflection add column hide_username boolean",
			"alter table reflection add column hide_avatar boolean",
		},
		{ // 27
			"alter table user add column first_name varchar(50)",
			"alter table user add column middle_name varchar(50)",
			"alter table user add column last_name varchar(50)",
			"alter table user add column address varchar(100)",
			"alter table user add column city_place_id varchar(255)",
			"alter table user add column country_code varchar(2)",
			"alter table user add column zip_code varchar(12)",
			"alter table user add column phone_prefix varchar(3)",
			"alter table user add column phone varchar(50)",
			"alter table user add column email varchar(255)",
			"alter table user add column gender int",
			"alter table user add column birthday int",
			"alter table user add column about varchar(1000)",
		},
		{ // 28
			"alter table ray add column remark varchar(2000)",
			"alter table reflection add column remark varchar(2000)",
		},
		{ // 29
			"alter table ray_query add column type int",
			"alter table ray_query add column to_user_id int",
			"alter table ray_query add column is_friend boolean",
			"alter table ray_query add column is_family boolean",
			"alter table ray_query add column is_close boolean",
		},
		{ // 30
			"create table ray_list (id char(32), p_type int, created_at int, lat numeric, lng numeric, description varchar(100), " +
				"type int, to_user_id int, to_username varchar(255), creator_id int, privacy int, no_share boolean, ray_type int, " +
				"share_count int, primary key (id, p_type))",
		},
		{ // 31
			"alter table ray_list add column reflected_at int",
			"alter table ray_list add column reflected_lat numeric",
			"alter table ray_list add column reflected_lng numeric",
		},
		{ // 32
			"alter table user_query add column avatar varchar(255)",
		},
		{ // 33
			"alter table ray add column ascending boolean",
		},
		{ // 34
			"alter table ray_list add column ascending boolean",
			"alter table notification add column ray_ascending boolean",
		},
		{ // 35
			"create table user_info (id int primary key, username varchar(255), avatar varchar(255))",
			"insert into user_info " +
				"select rr.creator_id, rr.creator_username, rr.creator_avatar from (" +
					"select " +
					"(select r.id from reflection r where r.creator_id = a.creator_id order by r.created_at desc limit 1) as id " +
					"  from (select distinct x.creator_id from reflection x where exists(select * from user u where u.id = x.creator_id and u.is_friend = 1)) a" +
				") b " +
				"    join reflection rr on rr.id = b.id",
		},
		{ // 36
			"delete from ray_gallery where reflection_id = '' and is_local = 1",
		},
		{ // 37
			"alter table ray_query add column no_reflect boolean",
		},
		{ // 38
			"alter table ray_list add column creator_username varchar(255)",
		},
		{ // 39
			"create table download_queue (id integer primary key autoincrement, type int, reflection_id char(32), " +
				"reflection varchar(255), retry_count int)",
		},
		{ // 40
			"alter table reflection add column media_type int",
			"alter table reflection add column duration int",
			"alter table reflection add column file_name varchar(255)",
			"alter table voice_note add column duration int",
			"alter table download_queue add column media_type int",
			"alter table notification add column media_type int",
		},
		{ // 41
			"alter table download_queue add column file_name varchar(255)",
		},
		{ // 42
			"alter table ray_gallery add column sort_order int",
			"alter table ray_gallery_ex add column sort_order int",
			"alter table ray_reflection add column sort_order int",
		},
		{ // 43
			"alter table ray add column business_type_id int",
			"alter table ray_query add column business_type_id int",
		},
		{ // 44
			"create table ray_attribute (id char(32) primary key, ray_id char(32), type int, value varchar(100), sort_order int)",
			"create index IX_ray_attribute_ray_id on ray_attribute (ray_id)",
		},
		{ // 45
			"drop table ray_attribute",
			"create table ray_attribute (id char(32) primary key, ray_id char(32), type int, value varchar(2000), sort_order int)",
			"create index IX_ray_attribute_ray_id on ray_attribute (ray_id)",
		},
		{ // 46
			"alter table ray add column accept_from_anywhere boolean",
		},
		{ // 47
			"alter table ray add column place_on_map boolean default true",
		},
		{ // 48
			"alter table download_queue add column force boolean",
		},
		{ // 49
			"alter table ray add column privacy_ex int",
			"update ray set privacy_ex = 0 where type = 0 and ifnull(to_user_id, 0) <> 0",
			"create table ray_privacy_ex (ray_id char(32), privacy int, user_id int, type int, username varchar(255), " +
				"created_at int, primary key (ray_id, privacy, user_id, type))",
			"insert into ray_privacy_ex select ray_id, privacy, user_id, 0, username, created_at from ray_privacy",
			"drop table ray_privacy",
			"alter table ray_privacy_ex rename to ray_privacy",
		},
		{ // 50
			"alter table notification add column info varchar(512)",
		},
		{ // 51
			"alter table reflection add column width int",
			"alter table reflection add column height int",
		},
		{ // 52
			"alter table reflection add column reward_checked boolean",
			"alter table reflection add column reward_total bigint",
			"alter table reflection add column reward_author bigint",
			"alter table reflection add column reward_sparkers bigint",
			"alter table reflection add column reward_exceeded boolean",
			"alter table reflection add column reward_current bigint",
			"alter table reflection add column reward_at int",
		},
		{ // 53
			"create table chat_info (id char(32) primary key, name varchar(255), avatar varchar(255), type int)",
		},
		{ // 54
			"alter table download_queue add column chat_item_id char(32)",
		},
		{ // 55
			"alter table reflection add column file_size int",
		},
		{ // 56
			"alter table reflection add column style_id int",
			"alter table ray_gallery add column style_id int",
			"alter table ray_gallery_ex add column style_id int",
			"alter table notification add column style_id int",
		},
	};

	/**
	 * The file name embeds the current user's id, so each account gets its own database: id 42
	 * gives reflective_42.db. Locale.US keeps %d in ASCII digits whatever the device locale is.
	 * Utils.getUser() must return a user here because its id is read directly.
	 */
	public DbHelper(Context context) {
		super(
			context,
			String.format(Locale.US, "reflective_%d.db", Utils.getUser().id),
			null,
			SQL_SCRIPTS.length
		);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Starting at index 0 builds a new database by replaying every migration. The data updates
		// simply match no rows on the empty tables, and the step 53 copy finds no user_info rows.
		for (int i = 0; i < SQL_SCRIPTS.length; i++) {
			execScript(db, i);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion is the number of steps already applied, so it is also the index of the first
		// missing step. Upgrading from 50 to 56 runs indexes 50 through 55, the steps labelled 51
		// to 56. SQLiteOpenHelper runs this inside a transaction, so a failing statement leaves
		// the stored version unchanged and the same steps run again on the next open.
		for (int i = oldVersion; i < newVersion; i++) {
			execScript(db, i);
		}
	}

	/**
	 * Runs one step: its SQL statements in array order, then any follow-up for the same version
	 * that plain SQL cannot express. Order within a step matters; step 49, for example, copies
	 * ray_privacy before dropping it.
	 */
	private void execScript(SQLiteDatabase db, int scriptIndex) {
		String[] script = SQL_SCRIPTS[scriptIndex];

		for (String sql : script) {
			db.execSQL(sql);
		}

		// Converts the zero-based index into the version the step produces, so the case labels
		// match the // N labels in SQL_SCRIPTS.
		int version = scriptIndex + 1;
		switch (version) {
			// Step 53 creates chat_info, and the rows are filled here because each chat id comes
			// from Chat.userIdToChatId. Every user_info row becomes one chat_info row, with name
			// taken from username and type set to 0.
			case 53: {
				// fill chat_info from the cached user_info rows
				Cursor cursor = db.query("user_info", new String[] {
					"id", "username", "avatar"
				}, null, null, null, null, null);

				try {
					// moveToFirst is false for an empty table; nothing is inserted then, and the
					// finally block closes the cursor.
					if (cursor != null && cursor.moveToFirst()) {
						// Column indexes are looked up once, before the loop, since they are the
						// same for every row.
						int idIndex = cursor.getColumnIndex("id");
						int usernameIndex = cursor.getColumnIndex("username");
						int avatarIndex = cursor.getColumnIndex("avatar");

						do {
							ContentValues values = new ContentValues();
							// The stored id is the value returned by the conversion, not the raw
							// integer user id.
							values.put("id", Chat.userIdToChatId(cursor.getInt(idIndex)));
							values.put("name", cursor.getString(usernameIndex));
							values.put("avatar", cursor.getString(avatarIndex));
							values.put("type", 0);

							// db.insert reports a failed row by returning -1 instead of throwing,
							// and the loop moves on to the next row either way.
							db.insert("chat_info", null, values);
						} while (cursor.moveToNext());

						// Closing here and clearing the reference stops the finally block from
						// closing the cursor a second time on the normal path.
						cursor.close();
						cursor = null;
					}
				} finally {
					// A live cursor reaches this point only when the table was empty or an
					// exception interrupted the copy.
					if (cursor != null) {
						cursor.close();
					}
				}

				break;
			}
		}
	}
}
