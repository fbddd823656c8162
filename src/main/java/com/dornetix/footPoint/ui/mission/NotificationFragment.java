/*
 * Shows a list of notifications in two stages. Entries cached in the mission log are added at
 * once, then a background request to the news list URL adds the server's items as they are parsed.
 * Each server item gets a read flag from the server's "read" field or from readIds. After a
 * non-empty list, the preference written through setNotificationRead records whether any item was
 * unread. Tapping a row hides its unread dot and opens NotificationContentActivity with the row's
 * id and content, and a "News" screen view is sent to the analytics tracker each time the view is
 * built.
 */
package com.dornetix.footPoint.ui.mission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.NotificationContentActivity;
import com.dornetix.footPoint.ui.widget.NotificationAdapter;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationFragment extends android.support.v4.app.Fragment {

    private final static String logTag = NotificationFragment.class.getSimpleName();
    private com.google.android.gms.analytics.Tracker tracker;
    private NotificationAdapter adapter;
    private ListView listView;
    Context context;
    private String[] readIds;

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the application to BeaconApplication, so the cast throws ClassCastException under
        // any other Application class. getActivity() is non-null here because the fragment is
        // attached by onCreate.
        BeaconApplication application = (BeaconApplication) getActivity().getApplication();
        tracker = application.getTracker();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_notification, container,
                false);
        listView = (ListView) view.findViewById(R.id.lv_notification_list);
        // context comes from onAttach, which runs before onCreateView.
        adapter = new NotificationAdapter(context);
        // Cached entries go in synchronously. Network items arrive later through addNotification,
        // so they are added after the cached ones.
        loadCachedNotifications();
        fetchNotifications();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each row's view carries a NotificationAdapter.ViewHolder as its tag, holding the
                // id and content sent below. Rows from the mission log carry id "-1" and empty
                // content.
                NotificationAdapter.ViewHolder holder = (NotificationAdapter.ViewHolder) view.getTag();
                // 更改为已读
                holder.unreadDot.setVisibility(View.INVISIBLE);

                Intent intent = new Intent();
                intent.putExtra("id", holder.id);
                intent.putExtra("content", holder.content);

                intent.setClass(context, NotificationContentActivity.class);
                startActivity(intent);
            }
        });

        tracker.setScreenName("News");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());


        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    private void loadCachedNotifications() {
        String missionLog = AppPrefs.getMissionLog(context);
        if (missionLog != null) {
            // The log is one string of entries separated by ":", each in the form "title;time".
            // For example, "A;100:B;200" adds B at 200 and then A at 100, so the last entry comes
            // first.
            String[] notifications = missionLog.split(":");
            for (int i = notifications.length - 1; i >= 0; i--) {
                AppUtils.logError(logTag, "log=" + notifications);
                // An entry without ";" throws ArrayIndexOutOfBoundsException and a non-numeric
                // time throws NumberFormatException. Neither is caught here, so a malformed log
                // makes onCreateView fail.
                String[] notificationAttr = notifications[i].split(";");
                String title = notificationAttr[0];
                String time = notificationAttr[1];
                AppUtils.logError(logTag, "title=" + title);
                AppUtils.logError(logTag, "time=" + time);
                Map<String, Object> map = new HashMap<String, Object>();
                // An id of "-1" and empty content mark rows that did not come from the server.
                map.put("id", "-1");
                map.put("title", title);
                map.put("content", "");
                map.put("start_time", Integer.valueOf(time));
                map.put("read", false);
                this.adapter.addItem(map);
            }
        }
    }

    private void fetchNotifications() {
        String url = AppPrefs.newsListUrl;
        OkHttpClient client = new OkHttpClient();
        // The form fields are the access token, type "1" and cachetime "0".
        FormBody body = new FormBody.Builder()
                .add("user_access_token", AppPrefs.getToken(context))
                .add("type", "1")
                .add("cachetime", "0")
                .build();

        Request request = new Request.Builder()
                .addHeader("Content-Type", "text/json; Charset=UTF-8")
                .post(body)
                .url(url)
                .build();

        Call call = client.newCall(request);
        // enqueue runs the callbacks on an OkHttp worker thread, so adapter changes must go
        // through addNotification.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    String body = response.body().string();
                    AppUtils.logDebug(logTag, "response.body" + body);
                    JSONObject jsonObject = new JSONObject(body);
                    // getString turns a JSON boolean into "true" or "false", so both a boolean
                    // true and the string "true" parse as true; anything else is false.
                    final boolean status = Boolean.valueOf(jsonObject.getString("status"));


                    // These keys are required: if either is absent, getString throws and the catch
                    // drops the whole response.
                    String.valueOf(jsonObject.getString("cachetime"));
                    Boolean.valueOf(jsonObject.getString("needRefresh"));
                    AppUtils.logError(logTag, "status=" + status);

                    if (status) {
                        JSONArray newsList = jsonObject.getJSONArray("newsList");
                        if (newsList.length() > 0) {
                            boolean hasUnreadNotifications = false;
                            // Items are added one by one. An exception part way through, such as a
                            // missing end_time, keeps the items already added but skips the rest
                            // and the preference update.
                            for (int i = 0; i < newsList.length(); i++) {

                                String id = newsList.getJSONObject(i).getString("id");
                                String title = newsList.getJSONObject(i).getString("title");
                                String content = newsList.getJSONObject(i).getString("content");
                                Integer startTime = new Integer(newsList.getJSONObject(i).getInt("start_time"));
                                AppUtils.formatDate(startTime.longValue());

                                Integer endTime = new Integer(newsList.getJSONObject(i).getInt("end_time"));
                                AppUtils.formatDate(endTime.longValue());

                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("id", id);
                                map.put("title", title);
                                map.put("content", content);
                                map.put("start_time", startTime);

                                AppUtils.logDebug(logTag, "idid" + id);
                                AppUtils.logDebug(logTag, "titletitle" + title);
                                AppUtils.logDebug(logTag, "contentcontent" + content);

                                //判断阅读状态
                                boolean hasRead = false;
                                // 伺服器記錄的已讀狀態（newsPlay 標記）
                                hasRead = newsList.getJSONObject(i).optBoolean("read");
                                // An item is also read if its id appears in readIds.
                                if (readIds != null && readIds.length > 0) {
                                    for (int j = 0; j < readIds.length; j++) {
                                        if (id.equals(readIds[j]))
                                            hasRead = true;
                                    }
                                }

                                // Example: items that are read, unread, then read make
                                // hasUnreadNotifications true, which is stored as "true".
                                if (hasRead == false)
                                    hasUnreadNotifications = true;

                                if (hasRead == false)
                                    map.put("read", false);
                                else
                                    map.put("read", true);

                                addNotification(map);
                            }
                            AppPrefs.setNotificationRead(context, String.valueOf(hasUnreadNotifications));
                        } else {
                            // An empty list stores "false".
                            AppPrefs.setNotificationRead(context, String.valueOf(false));
                        }
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });

                    }


                } catch (Exception e) {
                    // Any exception while reading or parsing the body is only printed, and the
                    // list keeps whatever was already added.
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only logs, and the cached entries stay shown.
                AppUtils.logError(logTag, "onFailure IOException=" + e);
            }
        });
    }

    /**
     * Runs the add on the UI thread because the adapter backs the ListView. getActivity() must
     * still be non-null when the reply arrives.
     */
    private void addNotification(final Map<String, Object> notification) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addItem(notification);
            }
        });
    }
}
