/*
 * Shows a paged list of capital transactions filtered by category, with pull-to-refresh and
 * loading on scroll. Each spinner position has its own DetailAdapter with its own rows, page
 * counter and event bus, so switching categories keeps rows already loaded. Adapters request pages
 * through DataRequester and receive ResponseCapitalList events on their bus. They update the
 * shared footer and empty-text view only while they are the adapter on screen. Tapping a row turns
 * its item into JSON and passes it as intent data to CapitalListItemActivity.
 */
package com.seldario.small;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseCapitalList;
import com.seldario.small.view.ViewPost;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class CapitalListActivity extends SecureActivity implements AdapterView.OnItemSelectedListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View footer, footerContainer;
    private TextView capitalSummary;
    private DetailAdapter curAdapter;
    /**
     * path and empty are parallel arrays indexed by spinner position. Index 0 adds no path suffix,
     * and the other entries each narrow the list to one transaction kind.
     */
    private String[] path={"","/recharge","/withdraw","/gain","/buy"},empty={"您还没有进行过交易","您还没有进行过充值","您还没有进行过提现","您还没有收益","您还没有进行过购买"};
    /**
     * One adapter per path entry, so all three arrays must keep the same length.
     */
    private DetailAdapter[] adapters =new DetailAdapter[path.length];
    /**
     * sdf parses the server timestamps, and convert prints them in the device's default time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat convert=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without UTC, the quoted Z would be treated as plain text and the time would be read as
        // local time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        setContentView(R.layout.activity_capital_detail);
        initAppBar();
        for(int i=0;i<path.length;i++){
            adapters[i]=new DetailAdapter(path[i],empty[i]);
        }
        curAdapter=adapters[0];
        listView = (ListView) findViewById(R.id.list);
        // The footer is inflated against the list for correct layout params but is not attached
        // here; addFooterView attaches it.
        footerContainer =   LayoutInflater.from(this).inflate( R.layout.list_footer,listView,false);
        footer= footerContainer.findViewById(R.id.footer);
        // The footer is added before setAdapter, which platform versions before KitKat require.
        listView.addFooterView(footerContainer);
        listView.setAdapter(curAdapter);
        // The adapter is also the click listener, so both must be swapped together whenever the
        // category changes.
        listView.setOnItemClickListener(curAdapter);

        listView.setOnScrollListener(this);
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        capitalSummary=(TextView)findViewById(R.id.capital_summary);
        capitalSummary.setVisibility(View.GONE);
        Spinner category=(Spinner)findViewById(R.id.category);
        category.setOnItemSelectedListener(this);
        // The first page is requested on a later animation frame. The isFinishing check skips the
        // request if the activity is already closing.
        ViewPost.postOnAnimation(listView, new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()){
                    refreshLayout.setRefreshing(true);
                    curAdapter.nextPage();
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position indexes adapters directly, so the spinner entries must match path
        // in count and order.
        curAdapter=adapters[position];
        listView.setAdapter(curAdapter);
        listView.setOnItemClickListener(curAdapter);
        // A new adapter has moreData true, so its footer shows and a page is requested. An adapter
        // that has run out of data only refreshes the empty text.
        footer.setVisibility(curAdapter.haveMore()?View.VISIBLE:View.GONE);
        capitalSummary.setVisibility(View.GONE);
        if(curAdapter.haveMore()){
            curAdapter.nextPage();
        }else{
            curAdapter.updateSummary();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onRefresh() {
        // While a request is in flight, this only stops the spinner and keeps the current rows.
        curAdapter.refresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Requests the next page once the last visible row comes within two of the end. For
        // example, with 25 rows at positions 0 to 24 and the footer at 25, it fires when position
        // 23 is visible. The working flag stops repeated scroll callbacks from sending duplicate
        // requests.
        if (listView.getLastVisiblePosition() >= curAdapter.getCount() - 2 && curAdapter.haveMore()) {
            curAdapter.nextPage();
        }

    }

    class AdapterHolder extends BaseViewHolder{
        TextView operation= get(R.id.operation),amount=get(R.id.amount),state=get(R.id.state_text),date=get(R.id.date);

        public AdapterHolder(View root) {
            super(root);
        }
    }
    /**
     * Holds the rows of one category. It is registered on its own bus in the constructor, so
     * responses reach only the adapter that asked.
     */
    class DetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        ArrayList<ResponseCapitalList.CapitalItem> data =new ArrayList<>();
        /**
         * The next page number to request. It starts at 1 and is incremented as each request is
         * sent.
         */
        int page= 1;
        /**
         * True from sending a request until its response event arrives.
         */
        boolean working=false;
        /**
         * Starts true so that a new adapter fetches its first page.
         */
        private boolean moreData  =true;
        private Bus bus=new Bus();
        private String path,empty;
        public DetailAdapter(String p,String e){
            path=p;
            empty=e;
            startManageBus(bus,this);
        }
        @Subscribe
        public void withData(ResponseCapitalList event){
            // Events that arrive after the activity starts finishing are dropped.
            if(isFinishing())return;
            working=false;
            // a full page of 25 items means more may follow
            moreData=event.data!=null&&event.data.size()==25;
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(false);
            // The footer is shared, so only the adapter on screen may show or hide it.
            if(curAdapter==this){
                footer.setVisibility(moreData?View.VISIBLE:View.GONE);
            }
            // On failure or null data no rows are added, and moreData is already false, so paging
            // stops.
            if(event.isSuccess()&&event.data!=null){
                data.addAll(event.data);
                notifyDataSetChanged();
            }
            // The empty-list text is shared too.
            if(curAdapter==this)updateSummary();
        }
        /**
         * Shows this adapter's empty-category text in the shared summary view, but only when it
         * has no rows.
         */
        public void updateSummary(){
            if(getCount()==0) {
                capitalSummary.setVisibility(View.VISIBLE);
                capitalSummary.setText(empty);
            }else{
                capitalSummary.setVisibility(View.GONE);
            }
        }
        /**
         * Clears rows and requests page 1, which leaves page at 2. The list stays empty until the
         * response arrives.
         */
        public void refresh(){
            if(working) {
                refreshLayout.setRefreshing(false);
            }else {
                working=true;
                page = 1;
                data.clear();
                notifyDataSetChanged();
                DataRequester.getInstance().capitalList(bus, path,page++);
            }
        }

        /**
         * Sends the current page number and advances it, for example from 2 to 3. The call is
         * ignored while a request is outstanding.
         */
        public void nextPage(){
            if(working){
                refreshLayout.setRefreshing(false);
            }else {
                working = true;
                DataRequester.getInstance().capitalList(bus, path, page++);
            }
        }

        public boolean haveMore(){
            return moreData;
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ResponseCapitalList.CapitalItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AdapterHolder holder=null;
            // A new row stores its holder in the view tag, and a recycled row gets the holder back
            // from that tag.
            if(convertView==null){
                holder=new AdapterHolder( LayoutInflater.from(parent.getContext()).inflate(R.layout.capital_item,parent,false));
                holder.getContainer().setTag(holder);
            }else{
                holder= (AdapterHolder) convertView.getTag();
            }
            if(position<data.size()){
                ResponseCapitalList.CapitalItem item=data.get(position);
                // The sign comes from getMoney, so buy and withdraw amounts show as negative.
                holder.amount.setText(IApplication.moneyFormat.format(getMoney(item.type,item.amount)));
                holder.operation.setText(getCate(item.type));
                try {
                    // If parsing fails, the date text is left as it was.
                    holder.date.setText(convert.format(sdf.parse(item.time)));
                } catch (ParseException e) {}
            }
            return holder.getContainer();
        }

        private String getCate(String c){
            // Maps the type to its display label. A null or unknown type gives an empty string.
            return "buy".equals(c)?"支出":"recharge".equals(c)?"充值":"withdraw".equals(c)?"提现":"gain".equals(c)?"收益":"";
        }
        /**
         * Negates buy and withdraw, for example buy 100 gives -100. Recharge, gain and any other
         * type return the input unchanged.
         */
        public float getMoney(String c,float input){
            if("buy".equals(c)){
                return -input;
            }else if("recharge".equals(c)){

            }else if("withdraw".equals(c)){
                return -input;
            }else if("gain".equals(c)){

            }

            return input;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer row sits at position getCount() and holds no item.
            if(position>=getCount())return;
            Intent intent =new Intent(CapitalListActivity.this,CapitalListItemActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The item travels as JSON text in the intent data URI, and CapitalListItemActivity
            // parses it back.
            intent.setData(Uri.parse(new Gson().toJson(getItem(position))));
            startActivity(intent);
        }
    }
}
