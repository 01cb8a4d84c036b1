/*
 * List adapter that shows one row per customer and lets a single click listener serve every row's
 * edit and delete buttons, each tagged with its row position. searchCustomer queries DBManager on
 * a background AsyncTask. On the main thread it then replaces the adapter's list with the result
 * and refreshes the view. Only one search runs at a time: a call made while one is pending is
 * dropped, not queued.
 */
package gardadex.skinanalyzer;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

public class CustomerAdapter extends ArrayAdapter<CustomerInfo> {
    /**
     * The same list handed to ArrayAdapter, so clearing and refilling it in onPostExecute changes
     * what the adapter shows.
     */
    private ArrayList<CustomerInfo> items;
    private int layoutResource;
    View.OnClickListener clickListener;
    DBManager dbManager;
    SetCustomerList setCustomerList;
    public CustomerAdapter(Context context, int layoutResource, ArrayList<CustomerInfo> list, View.OnClickListener clickListener ) {
        super(context, layoutResource, list);
        this.items = list;
        this.layoutResource = layoutResource;
        this.clickListener = clickListener;
        dbManager = new DBManager(context);
    }

    /**
     * A recycled row view is reused when given, and each widget is filled only if the layout has
     * it. Gender 1 shows F and any other value shows M.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResource, null);
        }
        CustomerInfo customerInfo = items.get(position);

        TextView nameText = (TextView) v.findViewById(R.id.name_text);
        TextView genderText = (TextView) v.findViewById(R.id.gender_text);
        TextView birthdayText = (TextView) v.findViewById(R.id.birthday_text);
        TextView lastVisitedTimeText = (TextView) v.findViewById(R.id.last_visited_time_text);
        View editView = v.findViewById(R.id.edit_button);
        View deleteView = v.findViewById(R.id.delete_button);

        if (customerInfo != null) {
            if(nameText != null){
                nameText.setText(customerInfo.name);
            }
            if(genderText != null){
                genderText.setText(customerInfo.gender == 1 ? "F" : "M" );
            }
            if(birthdayText != null){
                birthdayText.setText( DateFormat.getDateInstance(DateFormat.MEDIUM).format(customerInfo.birthday));
            }
            if( lastVisitedTimeText != null && customerInfo.lastVisitedDate != null) {
                lastVisitedTimeText.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(customerInfo.lastVisitedDate));
            }
            if(editView != null) {
                editView.setOnClickListener(clickListener);
                // The tag is set on every bind because a recycled view may now stand for another
                // position.
                editView.setTag(position);
            }
            if(deleteView != null) {
                deleteView.setOnClickListener(clickListener);
                deleteView.setTag(position);
            }
        }
        return v;
    }
    /**
     * Always returns false; the result arrives later through onPostExecute.
     */
    boolean searchCustomer(String keyword){
        if(setCustomerList == null){
            setCustomerList = new SetCustomerList();
            setCustomerList.execute(keyword);
        }
        return false;
    }
    class SetCustomerList extends AsyncTask<String, Void, ArrayList<CustomerInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<CustomerInfo> doInBackground(String... values) {
            String keyword = values[0];
            // An empty keyword is treated like null before the query.
            if(keyword != null && keyword.isEmpty()){
                keyword = null;
            }
            return dbManager.searchCustomerInfo(-1, keyword, keyword);
        }

        @Override
        protected void onPostExecute(ArrayList<CustomerInfo> result) {
            // A null result leaves the current rows as they are, but the task reference is still
            // cleared so the next search can start.
            if(result == null){
                setCustomerList = null;
                return;
            }
            items.clear();
            items.addAll(result);
            notifyDataSetChanged();
            setCustomerList = null;
        }
    }
}
