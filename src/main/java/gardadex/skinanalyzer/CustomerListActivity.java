/*
 * Shows a customer list in one of two layouts chosen by the launching intent, and lets the user
 * search it, check a row, and then start a measurement, edit, register, delete, or return the
 * chosen customer to the caller. onCreate reads the theme and layout ids from saved state or the
 * intent and applies the theme before super.onCreate. It then wires the buttons in setLayouts
 * before building the list in setList. The list's checked position is shared state: the measure
 * buttons, the select button and the update branch of onActivityResult all read it, while the
 * edit, search and guest actions set or clear it. Deletion goes through one reused confirm dialog
 * that remembers its row in deleteIndex.
 */
package gardadex.skinanalyzer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomerListActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code for the customer editor; onActivityResult ignores results for any other request
     * code.
     */
    public static final int REQ_CUSTOMER = 1;
    /**
     * Result codes the editor sends back: update replaces the checked row, register appends a new
     * row.
     */
    public static final int RES_UPDATE_CUSTOMER = 2;
    public static final int RES_REGISTER_CUSTOMER = 3;
    /**
     * Result code set when finishing through the select button, whether or not a CustomerInfo
     * extra is attached.
     */
    public static final int RES_CUSTOMER_INFO = 4;

    /**
     * The same keys are used for the intent extras and the saved bundle, so a recreated activity
     * keeps the theme and layout it was started with.
     */
    public static final String EXTRA_THEME = "Theme";
    public static final String EXTRA_LAYOUT_ID = "LayoutId";

    int mLayoutId = 0;
    int mTheme = 0;

    ListView customerList;
    ArrayList<CustomerInfo> customerInfos;
    EditText mSearchEdit;
    CustomerAdapter.SetCustomerList setCustomerList;
    CustomerAdapter customerAdapter;
    /**
     * Null when the current layout has no guest_check view; setList and setLayouts test for that.
     */
    CheckBox mGuestCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After recreation the saved values are used instead of the intent; a fresh start falls
        // back to AppTheme and activity_customer_list when the extras are missing.
        if (savedInstanceState != null) {
            mTheme = savedInstanceState.getInt(EXTRA_THEME);
            mLayoutId = savedInstanceState.getInt(EXTRA_LAYOUT_ID);

        } else {
            Intent intent = getIntent();
            mTheme = intent.getIntExtra(EXTRA_THEME, R.style.AppTheme);
            mLayoutId = intent.getIntExtra(EXTRA_LAYOUT_ID, R.layout.activity_customer_list);
        }

        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(mTheme);
        super.onCreate(savedInstanceState);

        setContentView(mLayoutId);
        // setLayouts must run first, because setList only adds the row listener when mGuestCheck
        // was found here.
        setLayouts();
        setList();
        // Fills the list once at start by passing a null query to the adapter's search.
        customerAdapter.searchCustomer(null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_THEME, mTheme);
        outState.putInt(EXTRA_LAYOUT_ID, mLayoutId);

    }

    /**
     * customerInfos is handed to the adapter, and onActivityResult and the delete dialog later
     * change this same list and then call notifyDataSetChanged.
     */
    void setList() {
        customerList = findViewById(R.id.customer_list);
        customerInfos = new ArrayList<>();

        // The popup layout uses the popup row layout and passes null as the last adapter argument,
        // while the full layout passes this activity.
        if (mLayoutId == R.layout.popup_customer_list ) {
            customerAdapter = new CustomerAdapter(this, R.layout.item_popup_customer_list, customerInfos, null);

        }
        else {
            customerAdapter = new CustomerAdapter(this, R.layout.item_customer_list, customerInfos, this);
        }
        customerList.setAdapter(customerAdapter);

        // Tapping any row unchecks the guest box, so a customer row and the guest choice are not
        // both selected.
        if (mGuestCheck != null) {
            customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0) {
                        mGuestCheck.setChecked(false);
                    }
                }
            });
        }
    }

    /**
     * Every lookup is optional because the two layouts hold different buttons; each button that
     * exists is routed to onClick.
     */
    void setLayouts() {
        View btn = findViewById(R.id.register_button);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.skin_check_button);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.quick_skin_check_button);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.sel_customer_button);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.cancel_button);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        mGuestCheck = findViewById(R.id.guest_check);
        if (mGuestCheck != null) {
            mGuestCheck.setOnClickListener(this);
        }

        btn = findViewById(R.id.search_button);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        mSearchEdit = findViewById(R.id.search_edit);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // edit_button and delete_button clicks come from row views whose tag holds the row
        // position as an Integer.
        switch (v.getId()) {
            case R.id.search_button:
                if (mSearchEdit == null) break;
                String query = mSearchEdit.getText().toString();
                // The check is cleared before the list changes so the checked position cannot end
                // up pointing at a different customer; setSelection(0) scrolls back to the top.
                customerList.clearChoices();
                customerList.setSelection(0);
                customerAdapter.searchCustomer(query);
                break;
            case R.id.register_button:
                intent = new Intent(this, CustomerInfoActivity.class);
                startActivityForResult(intent, REQ_CUSTOMER);
            case R.id.delete_button:
                // A missing or negative tag shows no dialog.
                Object tag = v.getTag();
                if (tag != null) {
                    int position = (Integer)tag;
                    if (position >= 0) {
                        showDeleteDlg(position);
                    }
                }
                break;

            case R.id.edit_button:
                tag = v.getTag();
                if (tag == null) break;
                int position = (Integer)tag;
                if (position < 0) break;
                intent = new Intent(this, CustomerInfoActivity.class);
                CustomerInfo customerInfo = (CustomerInfo)customerList.getItemAtPosition(position);
                if (customerInfo != null) {
                    // onActivityResult updates the checked row, so the edited row is checked.
                    customerList.setItemChecked(position, true);
                    intent.putExtra("CustomerInfo", customerInfo);
                    startActivityForResult(intent, REQ_CUSTOMER);
                }
                break;

            case R.id.guest_check:
                CheckBox checkBox = (CheckBox)v;
                // Checking guest clears the row check. For example, with row 3 checked, ticking
                // guest makes getCheckedItemPosition return -1, so the measure buttons then start
                // without a customer.
                if (checkBox.isChecked()) {
                    customerList.clearChoices();
                    customerList.setSelection(0);
                }
                break;

            case R.id.quick_skin_check_button:
                intent = new Intent(this, QuickMeasureActivity.class);
                // When no row is checked this returns -1, and the measurement screen is started
                // with no CustomerInfo extra.
                int checked = customerList.getCheckedItemPosition();
                if (checked >= 0) {
                    customerInfo = (CustomerInfo)customerList.getItemAtPosition(checked);
                    if (customerInfo != null) {
                        intent.putExtra("CustomerInfo", customerInfo);
                    }
                }
                startActivity(intent);
                break;


            case R.id.skin_check_button:
                intent = new Intent(this, MeasureActivity.class);
                checked = customerList.getCheckedItemPosition();
                if (checked >= 0) {
                    customerInfo = (CustomerInfo)customerList.getItemAtPosition(checked);
                    if (customerInfo != null) {
                        intent.putExtra("CustomerInfo", customerInfo);
                    }
                }
                startActivity(intent);
                break;

            // The result code is RES_CUSTOMER_INFO in both branches, so the caller tells a chosen
            // customer from no choice by whether the extra is present.
            case R.id.sel_customer_button:
                intent = new Intent();
                checked = customerList.getCheckedItemPosition();
                if (checked >= 0) {
                    customerInfo = (CustomerInfo)customerList.getItemAtPosition(checked);
                    intent.putExtra("CustomerInfo", customerInfo);
                    setResult(RES_CUSTOMER_INFO, intent);
                }
                else {
                    setResult(RES_CUSTOMER_INFO);
                }
                finish();
                break;
            // No result is set here before finishing.
            case R.id.cancel_button:
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView)searchItem.getActionView();
        if (searchView != null) {
            // Finds the SearchView's inner text field by the platform id name search_src_text so
            // that the keyboard's search action can be caught.
            EditText searchText = (EditText)searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Runs the same steps as the search button. It returns true for every action,
                    // so the listener consumes all editor actions.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH){
                        String query = v.getText().toString();
                        customerList.clearChoices();
                        customerList.setSelection(0);
                        customerAdapter.searchCustomer(query);
                    }
                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When data is null, for example if the editor closed without setting a result, the list
        // is left unchanged.
        if (requestCode == REQ_CUSTOMER) {
            if (data != null) {
                CustomerInfo customerInfo = (CustomerInfo)data.getSerializableExtra("CustomerInfo");
                if (resultCode == RES_REGISTER_CUSTOMER) {
                    customerInfos.add(customerInfo);
                    customerAdapter.notifyDataSetChanged();
                }
                else if (resultCode == RES_UPDATE_CUSTOMER) {
                    // The update relies on the edit button having checked the row. For example,
                    // editing row 2 checks row 2, and RES_UPDATE_CUSTOMER then replaces
                    // customerInfos[2].
                    int position = customerList.getCheckedItemPosition();
                    if (position >= 0) {
                        customerInfos.set(position, customerInfo);
                        customerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The dialog is built once, and deleteIndex is rewritten on every show so that the positive
     * button removes the row of the latest request.
     */
    AlertDialog deleteDlg;
    int deleteIndex;
    public void showDeleteDlg(final int index) {
        if (index < 0) return;
        deleteIndex = index;

        // The dialog is built once and reused. Only the message and deleteIndex change on each show.
        if (deleteDlg == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();


                            // The customer is removed from the database by id first and then from
                            // the list. Clearing the choices afterwards matters because the
                            // positions shift: removing row 1 while row 3 is checked would
                            // otherwise leave the check on a different customer.
                            CustomerInfo customerInfo = customerInfos.get(deleteIndex);
                            if (customerInfo == null) return;
                            new DBManager(CustomerListActivity.this).deleteCustomer(customerInfo.id);
                            customerInfos.remove(deleteIndex);
                            customerList.clearChoices();
                            customerAdapter.notifyDataSetChanged();
                        }
                    });

            deleteDlg = builder.create();
        }

        // The message is formatted with the name of the row at index, so index must be a valid
        // position in customerInfos.
        String msg = String.format(getString(R.string.msg_delete_customer), customerInfos.get(index).name);
        deleteDlg.setMessage(msg);
        deleteDlg.show();
    }
}
