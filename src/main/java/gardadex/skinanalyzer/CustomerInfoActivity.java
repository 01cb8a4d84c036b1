/*
 * Form screen for registering a new customer or editing an existing one. It takes a CustomerInfo
 * from saved state or the launching intent; with none it registers a new record, otherwise it
 * fills the form and edits that record. OK builds a record from the form with getCustomerInfo and
 * inserts or updates it through DBManager. It then returns the record to the caller with
 * RES_REGISTER_CUSTOMER or RES_UPDATE_CUSTOMER and finishes, while a failed check shows a message
 * and keeps the screen open. The birthday is held apart from the views, in a Calendar set by a
 * date picker and saved with the instance state.
 */
package gardadex.skinanalyzer;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomerInfoActivity extends BaseActivity implements View.OnClickListener{
    public static final String EXTRA_CUSTOMER_INFO = "CustomerInfo";
    /**
     * Null until a record is loaded or a date is picked; while it is null the form cannot be
     * saved.
     */
    Calendar birthday;
    /**
     * The record being edited; null means a new customer, which switches OK from update to insert.
     */
    CustomerInfo customerInfo;
    DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info);
        // Saved state takes priority over the intent so a recreated screen keeps the record it was
        // opened with and the picked birthday. Field edits are restored by the views themselves.
        if(savedInstanceState != null) {
            customerInfo = (CustomerInfo) savedInstanceState.getSerializable(EXTRA_CUSTOMER_INFO);
        } else {
            customerInfo = (CustomerInfo)getIntent().getSerializableExtra(EXTRA_CUSTOMER_INFO);
        }
        dbManager = new DBManager(this);
        setLayouts();
        if(customerInfo != null) {
            birthday = Calendar.getInstance();
            // The picker and the saved value start from the stored birthday.
            birthday.setTime(customerInfo.birthday);
            setCustomerInfo(customerInfo);
        }
        // A birthday picked before recreation overrides the record's, and the date button is
        // rewritten because setCustomerInfo has just shown the stored one.
        if(savedInstanceState != null && savedInstanceState.getSerializable("birthday") != null) {
            birthday = (Calendar) savedInstanceState.getSerializable("birthday");
            TextView textView = (TextView) findViewById(R.id.set_date_button);
            textView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(birthday.getTime()));
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_CUSTOMER_INFO, customerInfo);
        // Calendar is Serializable, so it is stored directly; it may be null.
        outState.putSerializable("birthday", birthday);
    }

    void setLayouts(){
        View v;

        v = findViewById(R.id.ok_button);
        v.setOnClickListener(this);
        v = findViewById(R.id.cancel_button);
        v.setOnClickListener(this);
        v = findViewById(R.id.set_date_button);
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_button:
                CustomerInfo newCustomerInfo = getCustomerInfo();
                if(newCustomerInfo != null) {
                    // Starts as an update and switches to register only when no record was loaded.
                    int resultCode = CustomerListActivity.RES_UPDATE_CUSTOMER;
                    if(customerInfo == null) {
                        /* new Customer Info */
                        resultCode = CustomerListActivity.RES_REGISTER_CUSTOMER;
                        dbManager.insertCustomer(newCustomerInfo);
                    } else {
                        // The form yields a new object without an id, so the loaded record's id is
                        // copied to make the update target the same row; createDate and
                        // lastVisitedDate stay null in it.
                        newCustomerInfo.id = customerInfo.id;
                        dbManager.updateCustomer(newCustomerInfo);
                    }
                    Intent intent = new Intent();
                    intent.putExtra( EXTRA_CUSTOMER_INFO, newCustomerInfo);
                    setResult( resultCode, intent );
                    finish();
                }
                break;
            case R.id.cancel_button:
                finish();
                break;
            case R.id.set_date_button:{
                        // With no birthday yet, the picker opens on today's date.
                        if(birthday == null){
                            birthday = Calendar.getInstance();
                        }
                        DatePickerDialog datePickerDialog;
                        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog,
                                                                new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // DatePicker months are 0-based like Calendar's, so they pass
                                    // straight through; cancelling the dialog leaves birthday
                                    // unchanged.
                                    birthday.set(year, month, dayOfMonth);
                                    String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(birthday.getTime());
                                    TextView textView = (TextView) findViewById(R.id.set_date_button);
                                    textView.setText(date);
                                }
                            }, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
                        // Dates after today cannot be picked.
                        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                        datePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        datePickerDialog.show();
                    }
                break;
        }
    }
    public void setCustomerInfo(CustomerInfo ci){
        TextView textView;
        EditText editText;
        RadioButton radioButton;

        editText = (EditText)findViewById(R.id.name_edit);
        editText.setText(ci.name);
        editText = (EditText) findViewById(R.id.mobile_edit);
        editText.setText(ci.phone);
        editText = (EditText) findViewById(R.id.mail_edit);
        editText.setText(ci.mail);
        editText = (EditText) findViewById(R.id.address_edit);
        editText.setText(ci.address);
        editText = (EditText) findViewById(R.id.comment_edit);
        editText.setText(ci.comment);
        // Gender 1 checks female; every other value, including 0, checks male.
        if(ci.gender == 1) {
            radioButton = (RadioButton) findViewById(R.id.female_radio);
            radioButton.setChecked(true);
        } else {
            radioButton = (RadioButton) findViewById(R.id.male_radio);
            radioButton.setChecked(true);
        }

        if(ci.birthday != null) {
            // getTime() gives epoch milliseconds, which DateFormat.format accepts as a Number.
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(ci.birthday.getTime());
            textView = (TextView) findViewById(R.id.set_date_button);
            textView.setText(date);
        }
        if(ci.createDate != null) {
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(ci.createDate.getTime());
            textView = (TextView) findViewById(R.id.create_time_text);
            textView.setText(date);
        }
        if(ci.lastVisitedDate != null) {
            String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(ci.lastVisitedDate.getTime());
            textView = (TextView) findViewById(R.id.last_visited_time_text);
            textView.setText(date);
        }
    }

    /**
     * Checks run in the order name, gender, birthday; the first that fails shows its message and
     * returns null, so OK does nothing more. Phone, mail, address and comment may be empty
     * strings.
     */
    public CustomerInfo getCustomerInfo(){
        CustomerInfo ci = new CustomerInfo();
        EditText editText;

        editText = (EditText)findViewById(R.id.name_edit);
        ci.name = editText.getText().toString();
        if(ci.name == null || ci.name.isEmpty()){
            showMessage(R.string.msg_input_name);
            return null;
        }

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.gender_radio_group);
        if(radioGroup.getCheckedRadioButtonId() == R.id.female_radio){
            // Stored codes are 1 for female and 2 for male, matching what setCustomerInfo and the
            // list adapter read back.
            ci.gender = 1;
        } else if(radioGroup.getCheckedRadioButtonId() == R.id.male_radio){
            ci.gender = 2;
        } else{
            showMessage(R.string.msg_input_gender);
            return null;
        }

        if(birthday == null){
            showMessage(R.string.msg_input_birthday);
            return null;
        }

        editText = (EditText) findViewById(R.id.mobile_edit);
        ci.phone = editText.getText().toString();

        editText = (EditText) findViewById(R.id.mail_edit);
        ci.mail = editText.getText().toString();

        editText = (EditText) findViewById(R.id.address_edit);
        ci.address = editText.getText().toString();

        editText = (EditText) findViewById(R.id.comment_edit);
        ci.comment = editText.getText().toString();

        // The Date is taken from the Calendar at this moment, so later picker changes do not alter
        // the returned record.
        ci.birthday = birthday.getTime();
        return ci;
    }
}
