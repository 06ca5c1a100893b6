/*
 * A settings row with a text field inside a TextInputLayout. Its input type comes from XML and
 * otherwise stays as the field's own. Every text change runs checkError, which passes the text to
 * an optional checker and shows the result as the layout's error. The error string is also kept in
 * a field, so isError reflects the last setError call rather than the layout.
 */
package com.evsaria.dev.android.views.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evsaria.dev.android.androiddevsup.R;
import com.evsaria.dev.android.views.support.watchers.TextWatcherChanged;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A settings row with a text field (android:inputType in XML). An error of "" marks the field
 * without a message. The error checker runs on every change and applies its result when that
 * result changes.
 */
public class SettingsField extends Settings {

    public final EditText vField;
    public final TextInputLayout vFieldLayout;
    private String error;
    /**
     * The checker's last result. A result equal to it, including two nulls in a row, is not
     * applied again, so an error set by hand stays until the checker's result changes.
     */
    private String lastCheck;
    private Function1<String, String> errorChecker;

    public SettingsField(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.settings_field);
    }

    public SettingsField(Context context, AttributeSet attrs, int layout) {
        super(context, attrs, layout);
        vField = getView().findViewById(R.id.vField);
        vFieldLayout = getView().findViewById(R.id.vFieldLayout);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsField);
        vField.setInputType(a.getInt(R.styleable.SettingsField_android_inputType, vField.getInputType()));
        a.recycle();
        addOnTextChanged(text -> {
            checkError();
            return Unit.INSTANCE;
        });
    }

    public String getText() {
        return vField.getText().toString();
    }

    public void setText(String text) {
        vField.setText(text);
    }

    public void addOnTextChanged(Function1<String, Unit> onChanged) {
        vField.addTextChangedListener(new TextWatcherChanged(onChanged));
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
        // An empty error becomes a single space, so the layout keeps its error state with no
        // visible text, and null clears the error. For example, setError("") marks the field with
        // no message.
        vFieldLayout.setError(error == null ? null : error.isEmpty() ? " " : error);
    }

    public void setError(int error) {
        setError(getContext().getString(error));
    }

    public boolean isError() {
        return error != null;
    }

    public void setErrorChecker(Function1<String, String> errorChecker) {
        this.errorChecker = errorChecker;
    }

    public void checkError() {
        if (errorChecker == null) return;
        String e = errorChecker.invoke(getText());
        if (Objects.equals(e, lastCheck)) return;
        lastCheck = e;
        setError(e);
    }

    public void setMaxLength(int max) {
        // Replaces any existing input filters with a single length limit.
        vField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    }

    public void showKeyboard() {
        vField.requestFocus();
        // Puts the cursor after the current text before asking the input method to show the
        // keyboard.
        vField.setSelection(vField.length());
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(vField, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        vField.setEnabled(enabled);
    }
}
