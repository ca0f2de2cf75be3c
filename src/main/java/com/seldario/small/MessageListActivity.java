/*
 * Shows a paged list of system messages. The view holder posts the first page request, and each
 * reply arrives on this activity's private Otto bus in withMessage, which appends the messages and
 * advances the page. Scrolling near the end asks for the next page while more remain.
 * Pull-to-refresh clears the list and restarts at page 1. Tapping a row opens its body in a web
 * view and sends a mark-read request. The refreshing spinner doubles as the flag that a request is
 * in flight, so scrolling starts no second request while it shows.
 */
package com.seldario.small;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseMessage;
import com.seldario.small.data.ResponseSystemMessage;
import com.seldario.small.view.ViewPost;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MessageListActivity extends SecureActivity{

    private ViewHolder viewHolder;
    /**
     * Backing list shared by the adapter, the scroll check and the click handler; it only grows by
     * whole pages and is emptied by a refresh.
     */
    public ArrayList<ResponseMessage.Message> messages = new ArrayList<>();

    private Bus bus = new Bus();

    /**
     * Next page to request; starts at 1, advances only on a successful reply and goes back to 1 on
     * refresh.
     */
    private int page = 1;
    /**
     * Cleared when a page comes back empty, which stops scroll-triggered loading.
     */
    private boolean haveMore = true;
    private MessageAdapter adapter = new MessageAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        initAppBar();
        startManageBus(bus, this);

        viewHolder = new ViewHolder();
    }

    @Subscribe
    public void withMessage(ResponseSystemMessage event) {
        // The spinner is stopped even on failure, so a later scroll can request again; the page is
        // not advanced then, so the same page is asked for once more.
        if (!isFinishing()) {
            viewHolder.refreshLayout.setRefreshing(false);
            if (event.isSuccess()) {
                page++;
                messages.addAll(event.data.messages);

                adapter.notifyDataSetChanged();

                // An empty page means the server has nothing past the last page, e.g. page 4 empty
                // after three full pages.
                haveMore = !event.data.messages.isEmpty();
            }
        }
    }

    class ViewHolder extends BaseViewHolder implements AbsListView.OnScrollListener
            , SwipeRefreshLayout.OnRefreshListener {
        ListView listView;
        SwipeRefreshLayout refreshLayout;

        public ViewHolder() {
            super(findViewById(R.id.content));

            listView = (ListView) get(R.id.list);
            listView.setOnScrollListener(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(adapter);

            refreshLayout = (SwipeRefreshLayout) get(R.id.swipe_refresh);
            refreshLayout.setOnRefreshListener(this);

            // Posting waits until the list is laid out; the refreshing check keeps this first load
            // from overlapping a request already started by a pull.
            ViewPost.postOnAnimation(listView, new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(true);
                        DataRequester.getInstance().systemMsg(bus, page);
                    }
                }
            });
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads when fewer than three rows remain below the last visible one: with 20
            // messages, last position 17 gives 20, not over 20, so nothing; position 18 gives 21
            // and loads the next page.
            if (!refreshLayout.isRefreshing()
                    && view.getLastVisiblePosition() + 3 > adapter.getCount()
                    && haveMore) {
                refreshLayout.setRefreshing(true);
                DataRequester.getInstance().systemMsg(bus, page);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onRefresh() {
            // The spinner is not set here because the pull gesture already shows it; withMessage
            // clears it.
            page = 1;

            // The list is emptied before the reply arrives, so a failed refresh leaves it empty.
            messages.clear();
            adapter.notifyDataSetChanged();

            DataRequester.getInstance().systemMsg(bus, page);
        }
    }

    class AdapterViewHolder extends BaseViewHolder {

        TextView title;

        TextView date;

        public AdapterViewHolder(View container) {
            super(container);

            title = ((TextView) get(R.id.title));
            date = ((TextView) get(R.id.date));
        }

        public void update(ResponseMessage.Message message) {
            title.setText(message.title);
            date.setText(message.date);
        }
    }

    private class MessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a new row stores its holder in the view tag, and a reused row reads
         * it back, so inflation happens only for rows that do not exist yet.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AdapterViewHolder holder;
            if (convertView == null) {
                View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);
                holder = new AdapterViewHolder(container);
                container.setTag(holder);
            } else {
                holder = ((AdapterViewHolder) convertView.getTag());
            }

            holder.update(messages.get(position));

            return holder.getContainer();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            Intent intent = new Intent(MessageListActivity.this, WebviewActivity.class);
            // The row position indexes messages directly, since getItemId returns the position.
            ResponseMessage.Message message = messages.get(position);
            intent.putExtra(WebviewActivity.EXTRA_BODY, message.body);
            intent.putExtra(WebviewActivity.EXTRA_TITLE, message.title);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            // Sent after the web view is started; the reply is posted to this activity's bus.
            DataRequester.getInstance().markSystemRead(bus, message.id);
        }
    }
}
