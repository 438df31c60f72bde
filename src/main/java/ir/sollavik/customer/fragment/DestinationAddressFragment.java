/*
 * Collects a delivery destination in a form of five text fields and hands it to an
 * AddressSelectionCallback. The submit button builds an OrderAddress from the fields without
 * checks, keeps it in destination and passes it to onAddressSelected. The bookmark icon instead
 * requires address, name and phone, and passes an AddressDetails to the same callback method.
 * Because destination stays on the fragment, a view created again after a submission is refilled
 * from it. showAddress, enableSubmit and disableSubmit do nothing without an attached activity.
 */
package ir.sollavik.customer.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.callback.AddressSelectionCallback;
import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.model.request.order.OrderAddress;

public class DestinationAddressFragment extends Fragment implements View.OnClickListener {
    EditText phoneField;
    private Button submitButton;
    private ViewGroup rootLayout;
    private EditText addressField, nameField, unitField, departmentField;
    private TextInputLayout addressLayout, phoneLayout, nameLayout, unitLayout, departmentLayout;
    private ImageView bookmarkImage;
    /**
     * Set only by captureDestination; it is null until the first submit.
     */
    private OrderAddress destination;
    /**
     * Set by the host through setListener. Each call site checks it for null, so without a
     * listener taps only show validation messages.
     */
    private AddressSelectionCallback listener;

    private void initViews(View view) {
        rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);
        addressField = (EditText) view.findViewById(R.id.edtAddress);
        phoneField = (EditText) view.findViewById(R.id.edtAddressPhone);
        nameField = (EditText) view.findViewById(R.id.edtAddressName);
        unitField = (EditText) view.findViewById(R.id.edtAddressUnit);
        departmentField = (EditText) view.findViewById(R.id.edtAddressDepartment);

        addressLayout = (TextInputLayout) view.findViewById(R.id.lytAddress);
        phoneLayout = (TextInputLayout) view.findViewById(R.id.lytAddressPhone);
        nameLayout = (TextInputLayout) view.findViewById(R.id.lytAddressName);
        unitLayout = (TextInputLayout) view.findViewById(R.id.lytAddressUnit);
        departmentLayout = (TextInputLayout) view.findViewById(R.id.lytAddressDepartment);

        bookmarkImage = (ImageView) view.findViewById(R.id.imgDestinationBookmark);
        bookmarkImage.setOnClickListener(this);

        submitButton = (Button) view.findViewById(R.id.btnSubmitDestination);
        submitButton.setOnClickListener(this);

        // Refills the form from the last submitted destination; on first creation it is null and
        // the fields keep their layout defaults.
        if (destination != null) {
            addressField.setText(destination.getAddress());
            nameField.setText(destination.getName());
            phoneField.setText(destination.getMobile());
            departmentField.setText(destination.getDepartment());
            unitField.setText(destination.getNumber());
        }
        setFonts();
    }

    /**
     * The whole tree gets one font first. The submit button and the five floating labels then get
     * their own, and these later calls override the tree-wide font on those views.
     */
    private void setFonts() {
        if (getActivity() != null) {
            FontApplier applier = new FontApplier();
            applier.applyFont(getActivity(), rootLayout, getResources().getString(R.string.fontIranSansName));
            submitButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontYekanName)));
            addressLayout.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
            phoneLayout.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
            nameLayout.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
            unitLayout.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
            departmentLayout.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
        }
    }

    /**
     * Reaches the listener only when buildAddressInfo returns non-null, that is, when all three
     * required fields are filled.
     */
    private void saveBookmark() {
        final AddressDetails info = buildAddressInfo();
        if (info != null) {
            if (listener != null) {
                listener.onAddressSelected(info);
            }
        }
    }

    /**
     * Checks address, then name, then phone, and stops at the first empty one. That field gets an
     * inline error, the same text appears as a toast, and null is returned. For example, a filled
     * address with an empty name marks only the name, and the phone is not checked. A field
     * holding only spaces has nonzero length and passes.
     */
    private AddressDetails buildAddressInfo() {
        AddressDetails info = null;

        if (addressField.getText().toString().length() == 0) {
            addressField.setError("لطفا آدرس مقصد را وارد کنید");
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(getActivity(), "لطفا آدرس مقصد را وارد کنید");
        } else if (nameField.getText().toString().length() == 0) {
            nameField.setError("لطفا نام مقصد را وارد کنید");
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(getActivity(), "لطفا نام مقصد را وارد کنید");
        } else if (phoneField.getText().toString().length() == 0) {
            phoneField.setError("لطفا شماره تماس مقصد را وارد کنید");
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(getActivity(), "لطفا شماره تماس مقصد را وارد کنید");
        } else {
            info = new AddressDetails();
            info.setAddress(addressField.getText().toString());
            info.setName(nameField.getText().toString());
            info.setMobile(phoneField.getText().toString());
            // Department and unit are optional and are copied as they are, possibly empty.
            info.setDepartment(departmentField.getText().toString());
            info.setNumber(unitField.getText().toString());
        }

        return info;
    }

    // The destination is accepted as entered, without validation.
    private boolean captureDestination() {
        boolean result = true;
        // A new object is made per submit, so an address already handed to the listener is not
        // changed by a later submit.
        destination = new OrderAddress();
        destination.setAddress(addressField.getText().toString());
        destination.setName(nameField.getText().toString());
        destination.setMobile(phoneField.getText().toString());
        destination.setDepartment(departmentField.getText().toString());
        destination.setNumber(unitField.getText().toString());
        return result;
    }

    /**
     * Only switches the icon to the selected drawable; nothing here switches it back.
     */
    public void showBookmarked() {
        bookmarkImage.setImageResource(R.drawable.ic_bookmark_selected);
    }

    public void setListener(AddressSelectionCallback listener) {
        this.listener = listener;
    }

    /**
     * Only non-null values overwrite a field, so a partial address keeps the user's text in the
     * other fields; an empty string does overwrite.
     */
    public void showAddress(OrderAddress destinationAddress) {
        if(getActivity() != null){
            if (destinationAddress.getAddress() != null)
                addressField.setText(destinationAddress.getAddress());
            if (destinationAddress.getName() != null)
                nameField.setText(destinationAddress.getName());
            if (destinationAddress.getMobile() != null)
                phoneField.setText(destinationAddress.getMobile());
            if (destinationAddress.getNumber() != null)
                unitField.setText(destinationAddress.getNumber());
            if (destinationAddress.getDepartment() != null)
                departmentField.setText(destinationAddress.getDepartment());
        }
    }

    public void enableSubmit() {
        if (getActivity() != null) {
            // Clickability and background change together, so a disabled button both ignores taps
            // and looks gray.
            submitButton.setClickable(true);
            submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_bg_green_selector));
        }
    }

    public void disableSubmit() {
        if (getActivity() != null) {
            submitButton.setClickable(false);
            submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_bg_gray));
        }
    }

    /**
     * Unlike showAddress and the submit toggles, this has no activity check and needs the view to
     * have been created.
     */
    public void clearFields() {
        addressField.setText("");
        nameField.setText("");
        phoneField.setText("");
        departmentField.setText("");
        unitField.setText("");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmitDestination:
                // captureDestination returns true every time, so each tap reaches
                // onAddressSelected when a listener is set.
                if (captureDestination()) {
                    if (listener != null) {
                        listener.onAddressSelected(destination);
                    }
                }
                break;
            case R.id.imgDestinationBookmark:
                // The bookmark path validates the required fields; the submit path above does not.
                saveBookmark();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs on every view creation, rebinding all fields and listeners to the new
        // view.
        View view = inflater.inflate(R.layout.fragment_sheet_destination_address, container, false);
        initViews(view);
        return view;
    }
}
