/*
 * Collects the pickup origin in a form of five text fields and hands it to a SelectionListener.
 * The submit button requires a phone of at least 11 characters, then builds a SenderAddress, keeps
 * it in origin and passes it to onOriginSubmitted. The bookmark icon requires address, name and
 * phone, and passes an AddressDetails to onAddressSelected. On first creation the phone field is
 * prefilled with the number from PrefsManager; after a submit, a view created again is refilled
 * from origin. showAddress, enableSubmit and disableSubmit do nothing without an attached
 * activity.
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
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.callback.SelectionListener;
import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.model.request.order.SenderAddress;

public class OriginAddressFragment extends Fragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();
    private ViewGroup rootLayout;
    private EditText addressField, nameField, phoneField, unitField, departmentField;
    private TextInputLayout addressLayout, phoneLayout, nameLayout, unitLayout, departmentLayout;
    private Button submitButton;
    private ImageView bookmarkImage;
    /**
     * Set only by an accepted captureOrigin; a rejected submit leaves the previous value in place.
     */
    private SenderAddress origin;
    /**
     * Set through setListener; every call site checks it for null.
     */
    private SelectionListener listener;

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

        bookmarkImage = (ImageView) view.findViewById(R.id.imgOriginBookmark);
        bookmarkImage.setOnClickListener(this);

        submitButton = (Button) view.findViewById(R.id.btnSubmitOrigin);
        submitButton.setOnClickListener(this);

        // A saved origin takes priority over the stored phone number, so a re-created form keeps
        // the phone the user submitted.
        if (origin != null) {
            addressField.setText(origin.getAddress());
            nameField.setText(origin.getName());
            phoneField.setText(origin.getMobile());
            departmentField.setText(origin.getDepartment());
            unitField.setText(origin.getNumber());
        } else {
            // With no origin yet, only the phone is prefilled, from the number PrefsManager holds;
            // the other fields keep their layout defaults.
            phoneField.setText(new PrefsManager(getContext()).getPhoneNumber());
        }
        setFonts();
    }

    /**
     * The tree-wide font is applied first, so the button and label typefaces set after it take
     * effect on those views.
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
     * Reaches the listener only when all three required fields are filled.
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
     * Checks address, name and phone in that order and reports only the first empty one, both
     * inline and as a toast, then returns null. If all three are empty, only the address is
     * marked. A field holding only spaces counts as filled here.
     */
    private AddressDetails buildAddressInfo() {
        AddressDetails info = null;

        if (addressField.getText().toString().length() == 0) {
            addressField.setError("لطفا آدرس مبدا را وارد کنید");
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(getActivity(), "لطفا آدرس مبدا را وارد کنید");
        } else if (nameField.getText().toString().length() == 0) {
            nameField.setError("لطفا نام مبدا را وارد کنید");
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(getActivity(), "لطفا نام مبدا را وارد کنید");
        } else if (phoneField.getText().toString().length() == 0) {
            phoneField.setError("لطفا شماره تماس مبدا را وارد کنید");
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(getActivity(), "لطفا شماره تماس مبدا را وارد کنید");
        } else {
            info = new AddressDetails();
            // The title is the address text itself, so title and address are equal in every
            // AddressDetails built here.
            info.setTitle(addressField.getText().toString());
            info.setAddress(addressField.getText().toString());
            info.setName(nameField.getText().toString());
            info.setMobile(phoneField.getText().toString());
            info.setDepartment(departmentField.getText().toString());
            info.setNumber(unitField.getText().toString());
        }

        return info;
    }

    private boolean captureOrigin() {

        // Unlike buildAddressInfo, this checks only the phone, so address and name may be empty.
        boolean result = true;
        // Origin phone numbers shorter than 11 digits are rejected.
        if (phoneField.getText().toString().length() < 11) {
            ToastHelper toastHelper = new ToastHelper();
            // Reads the message from the activity's resources, so this path needs an attached
            // activity.
            toastHelper.showToast(getActivity(), getActivity().getResources().getString(R.string.toastFillOriginAddressPhone));
            result = false;
        } else {
            // A new SenderAddress is made per accepted submit, so an object already passed to
            // onOriginSubmitted is not changed later.
            origin = new SenderAddress();
            origin.setAddress(addressField.getText().toString());
            origin.setName(nameField.getText().toString());
            origin.setMobile(phoneField.getText().toString());
            origin.setDepartment(departmentField.getText().toString());
            origin.setNumber(unitField.getText().toString());
        }
        return result;
    }

    /**
     * Only switches the icon to the selected drawable; nothing here switches it back.
     */
    public void showBookmarked() {
        bookmarkImage.setImageResource(R.drawable.ic_bookmark_selected);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Null values leave a field as it is, so a partial address fills only what it has; an empty
     * string clears the field.
     */
    public void showAddress(SenderAddress senderAddress) {
        if(getActivity() != null){
            if (senderAddress.getAddress() != null)
                addressField.setText(senderAddress.getAddress());
            if (senderAddress.getName() != null)
                nameField.setText(senderAddress.getName());
            if (senderAddress.getMobile() != null)
                phoneField.setText(senderAddress.getMobile());
            if (senderAddress.getNumber() != null)
                unitField.setText(senderAddress.getNumber());
            if (senderAddress.getDepartment() != null)
                departmentField.setText(senderAddress.getDepartment());
        }
    }

    /**
     * Restores tapping and the green background; disableSubmit below reverses both together.
     */
    public void enableSubmit() {
        if (getActivity() != null) {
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
     * Also clears the prefilled phone. There is no activity check here, so the view must exist.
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
            case R.id.btnSubmitOrigin:
                // The listener is called only after captureOrigin accepts the phone, so origin has
                // just been assigned when it is passed.
                if (captureOrigin()) {
                    if (listener != null) {
                        // The origin is passed through onOriginSubmitted.
                        listener.onOriginSubmitted(origin);
                    }
                }
                break;
            case R.id.imgOriginBookmark:
                saveBookmark();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs on each view creation and reads origin and PrefsManager afresh each time.
        View view = inflater.inflate(R.layout.fragment_sheet_origin_address, container, false);
        initViews(view);
        return view;
    }
}
