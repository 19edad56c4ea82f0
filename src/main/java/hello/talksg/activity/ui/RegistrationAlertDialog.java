/*
 * Drives a phone-number registration flow inside one dialog by swapping content views in place.
 * The first screen is a list of saved mobile entries or a number form, followed by an OTP entry
 * screen and then a name screen. Each screen is built by getView, which records that screen's
 * title in viewTitles so switchContentView can restore it when the view is shown again. The shared
 * fields countryCode and mobile are set by the form or the chosen entry before register is called,
 * and the OTP and resend handlers read them later. Server calls go through messagingEngine with
 * handlers whose callbacks switch views, show follow-up dialogs or dismiss this dialog.
 */
package hello.talksg.activity.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.EnterNameActivity;
import hello.talksg.activity.OtpActivity;
import hello.talksg.activity.RegistrationActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.CheckRegRecipHandler;
import hello.talksg.activity.handler.RegisterHandler;
import hello.talksg.activity.handler.VerifyPhoneOtpHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.ContactLoadingTask_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ContactEntryHelper;
import hello.talksg.core.helper.ContactEntryHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.dao.ContactEntry;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.message.EnterNameMessage;
import hello.talksg.entity.message.RegistrationMessage;
import hello.talksg.entity.message.VerifyOtpMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationAlertDialog extends AlertDialog {
    /**
     * Extra parameters handed to every RegisterHandler built here; its "cmd" entry is added at the
     * end of the constructor, after the first view has already been built.
     */
    private Map<String, Object> regParams = new HashMap<>();
    private Context c;
    /**
     * OTP view most recently built by register; the cancel button of the already-registered prompt
     * switches from it back to the view that started the request.
     */
    private View otpView;
    private MessagingEngine messagingEngine;
    /**
     * Saved mobile entries loaded once in the constructor; a null or empty list makes the dialog
     * open on the number form instead of the chooser.
     */
    private List<ContactEntry> mobileContacts;
    private ContactEntryHelper contactEntryHelper;
    /**
     * Country code and number of the current attempt, set by the form or a chooser button and read
     * by register, the OTP verify and resend handlers and the already-registered prompt.
     */
    private String countryCode;
    private String mobile;
    /**
     * Set as a side effect by whichever view builder ran last; getView copies it into viewTitles
     * straight after.
     */
    private String title;
    private InputMethodManager imm;
    /**
     * Set only from outside through setName; when non-empty, a register without the OTP step goes
     * straight home instead of to the name view.
     */
    private String name;
    private TalkSGPref_ mPref;
    /**
     * Title for each view built through getView, so that switching back to an older view also
     * restores its title.
     */
    private final Map<View, String> viewTitles = new HashMap<>();

    public RegistrationAlertDialog(Context context) {
        super(context);
        this.c = context;
        this.messagingEngine = MessagingEngine_.getInstance_(c);
        this.mPref = new TalkSGPref_(c);
        this.contactEntryHelper = ContactEntryHelper_.getInstance_(c);
        imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Loaded before the first view is built, because getChooseMobileView iterates this list.
        mobileContacts = contactEntryHelper.getAllMobileEntry();

        if (mobileContacts == null || mobileContacts.isEmpty()) {
            setView(getView(CONTENT_TYPE.REGISTER));
        } else {
            setView(getView(CONTENT_TYPE.CHOOSE));
        }
        // title now holds the value set by the view builder that just ran.
        setTitle(title);
        regParams.put("cmd", RegistrationMessage.REGISTER_CMD);
    }

    private ContactEntry getSampleContactEntry(String countryCode, String mobileNumber) {
        ContactEntry contactEntry = new ContactEntry();
        contactEntry.setContactId(countryCode + mobileNumber);
        contactEntry.setRegisterDate(new Date());
        contactEntry.setType(0);
        contactEntry.setVerified(true);
        Map<String, String> metaData = new HashMap<>();
        metaData.put("contact.entry.country.code", countryCode);
        metaData.put("contact.entry.mobile", mobileNumber);
        contactEntry.setMeta(metaData);

        return contactEntry;
    }

    /**
     * Touches outside the decor view's hit rect are consumed here. A press there opens the back
     * confirmation instead of cancelling the dialog, and the rest of that gesture is swallowed so
     * nothing behind the dialog reacts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            // You have clicked the grey area
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                onBackPressed();
            }
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * super is not called, so back never dismisses this dialog; it only shows a confirmation whose
     * one button closes that confirmation and leaves the registration dialog open.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(c)
                .setTitle("Confirmation")
                .setMessage("Cannot proceed to use TokTok without phone number?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * The focus flags are cleared after super.show, once the window exists, so the EditTexts in
     * the content views can bring up the soft keyboard.
     */
    public void show() {
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * currentView must be attached, because its parent is read and used without a null check.
     * newView is appended with the old view's layout params. The title is the one recorded when
     * newView was built through getView, so build newView before calling this.
     */
    private void switchContentView(final View currentView, final View newView) {
        ViewGroup parent = (ViewGroup) currentView.getParent();

        parent.removeView(currentView);

        newView.setLayoutParams(currentView.getLayoutParams());
        parent.addView(newView);
        // A view not built through getView keeps the current title.
        if (viewTitles.containsKey(newView)) title = viewTitles.get(newView);
        setTitle(title);
    }

    /**
     * Dispatches to one builder per content type. args[0], when given, is the view that the new
     * screen's back button returns to, used by REGISTER and OTP. Each builder sets title as a side
     * effect, and that title is recorded against the returned view here.
     */
    private View getView(CONTENT_TYPE type, View... args) {
        View contentView = new View(c);
        View callerView = args.length > 0 ? args[0] : null;
        if (type == CONTENT_TYPE.REGISTER) {
            contentView = getRegistrationView(callerView);
        } else if (type == CONTENT_TYPE.CHOOSE) {
            contentView = getChooseMobileView();
        } else if (type == CONTENT_TYPE.OTP) {
            contentView = getPhoneOTPView(callerView);
        } else if (type == CONTENT_TYPE.NAME) {
            contentView = getEnterNameView();
        }
        viewTitles.put(contentView, title);
        return contentView;
    }

    /**
     * The request is posted 100 ms later on the main looper instead of being made while the view
     * is still being built, typically before it has been added to the dialog.
     */
    private void showKeyboard(final View requestFocusView) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            public void run() {
                imm.showSoftInput(requestFocusView, 0);
            }
        };

        handler.postDelayed(r, 100);
    }

    /**
     * Same 100 ms deferral; the view's window token is read only when the runnable runs.
     */
    private void hideKeyboard(View view) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            public void run() {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        };

        handler.postDelayed(r, 100);
    }

    /**
     * Sends a registration for the current countryCode and mobile and shows a progress dialog that
     * onPostExecute dismisses. With needOtp, the reply replaces currentView with a fresh OTP view,
     * and status 25 also opens a prompt offering a forced re-registration or a cancel back to
     * currentView. Without needOtp, the flow ends on the home screen if a name is already set,
     * otherwise on the name view.
     */
    private void register(final View currentView, final boolean needOtp) {
        RegistrationMessage rm = new RegistrationMessage();
        rm.setCountryCode(countryCode);
        rm.setPhone(mobile);
        messagingEngine.addMessage(rm, new RegisterHandler(c, regParams) {
            @Override
            public void onRegister(int statusCode) {
                if (needOtp) {
                    // currentView is passed as the OTP view's back target, so back returns to the
                    // form or chooser that started this request.
                    otpView = getView(CONTENT_TYPE.OTP, currentView);
                    switchContentView(currentView, otpView);
                    // number already registered with another device
                    if (statusCode == 25) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        StringBuilder sb = new StringBuilder();
                        if (countryCode != null && !countryCode.isEmpty()) {
                            sb.append("The phone number (+").append(countryCode).append(" ").append(mobile);
                        }
                        sb.append(") is registered with another device. Do you want to assign this device to it instead?");
                        builder.setTitle("Already registered")
                                .setMessage(sb.toString())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        RegistrationMessage rm = new RegistrationMessage();
                                        // Force is set on this retry, and its reply is only
                                        // logged.
                                        rm.setForce(true);
                                        if (countryCode != null && !countryCode.isEmpty()) {
                                            rm.setCountryCode(countryCode);
                                            rm.setPhone(mobile);
                                            rm.setContactType(RegistrationMessage.CONTACT_TYPE.MOBILE);
                                        }
                                        messagingEngine.addMessage(rm, new RegisterHandler(context, regParams) {
                                            @Override
                                            public void onRegister(int statusCode) {
                                                TalkSGUtil.d("RegisterHandler.onRegister(status=" + statusCode);
                                            }

                                            @Override
                                            public void onPostExecute() {
                                                TalkSGUtil.dismissDialog();
                                            }
                                        });
                                        TalkSGUtil.showPd(c, null, "Registering..", true, false);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // currentView is still the right view to return to,
                                        // because the OTP view replaced it in the same parent.
                                        if (otpView != null) switchContentView(otpView, currentView);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        TalkSGUtil.showDialog(c, alert);
                    }
                } else {
                    if (name != null && !name.isEmpty()) {
                        TalkSGUtil.showHomeActivity(c, false);
                    } else {
                        switchContentView(currentView, getView(CONTENT_TYPE.NAME));
                    }
                }
            }

            @Override
            public void onPostExecute() {
                TalkSGUtil.dismissDialog();
            }
        });
        // Shown after the message is queued; the handler's onPostExecute dismisses it.
        TalkSGUtil.showPd(c, "", "Registering..", true, false);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds the number form, prefilled from preferences. Confirm trims both inputs and stops
     * early when RegisterHandler.validateInput rejects them. It saves them to preferences before
     * registering, so a later form shows the last number submitted. The back button is shown only
     * when a target view is given, which is the case when the form is opened from the chooser.
     */
    private View getRegistrationView(final View backButtonTargetView) {
        final View view = getLayoutInflater().inflate(R.layout.add_sub_id, null);
        view.findViewById(R.id.tv_reg_terms).setVisibility(View.GONE); // set GONE to hide
        final EditText countryInput = (EditText) view.findViewById(R.id.et_reg_country);
        final EditText mobileInput = (EditText) view.findViewById(R.id.et_reg_mobile);
        mobileInput.setVisibility(View.VISIBLE);
        countryInput.setVisibility(View.VISIBLE);
        view.findViewById(R.id.tv_reg_mobile).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tv_reg_country).setVisibility(View.VISIBLE);

        final Button confirm = (Button) view.findViewById(R.id.b_reg_next);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                countryCode = countryInput.getText().toString().trim();
                mobile = mobileInput.getText().toString().trim();
                if (!RegisterHandler.validateInput(c, mobile, countryCode, "")) return;
                mPref.edit().countryCode().put(countryCode).mobileNumber().put(mobile).apply();
                register(view, true);
            }
        });

        new RegistrationActivity.RegFormTextWatcher(countryInput, mobileInput, null, confirm).init();
        String oldCountryCode = mPref.countryCode().getOr("");
        // An empty stored code leaves the layout's own country text untouched, while the mobile
        // field is always overwritten, with "" when nothing is stored.
        if (!oldCountryCode.isEmpty()) {
            countryInput.setText(oldCountryCode);
        }
        mobileInput.setText(mPref.mobileNumber().getOr(""));

        if (backButtonTargetView != null) {
            Button back = (Button) view.findViewById(R.id.b_reg_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchContentView(view, backButtonTargetView);
                }
            });
            back.setVisibility(View.VISIBLE);
        }

        title = "Add Mobile Number";
        // Focus goes to the number field, and showKeyboard defers the keyboard request for it.
        mobileInput.requestFocus();
        showKeyboard(mobileInput);

        return view;
    }

    /**
     * Builds the OTP screen for the current countryCode and mobile. OtpActivity.NumberTextWatcher
     * works with the three digit fields and the hidden fakeOtpEt and is given the runnable o,
     * which sends the code for checking. Touching the interceptor clears all four fields and moves
     * focus to the hidden one.
     */
    private View getPhoneOTPView(final View backButtonTargetView) {
        final View otpView = getLayoutInflater().inflate(R.layout.otp, null);

        final EditText firstNo = (EditText) otpView.findViewById(R.id.et_otp_first);
        final EditText secondNo = (EditText) otpView.findViewById(R.id.et_otp_second);
        final EditText thirdNo = (EditText) otpView.findViewById(R.id.et_otp_third);
        final EditText fakeOtpEt = (EditText) otpView.findViewById(R.id.et_otp_fake);
        final EditText[] editTexts = {firstNo, secondNo, thirdNo};

        TextView smsNumberTv = (TextView) otpView.findViewById(R.id.tv_otp_sms_sent_number);
        // For example, code "65" and number "91234567" show "<+65 91234567>".
        smsNumberTv.setText("<+" + countryCode + " " + mobile + ">");
        View otpInterceptor = otpView.findViewById(R.id.fl_otp_interceptor);
        // Returning true on ACTION_DOWN consumes the press, so the digit fields underneath do not
        // take the touch; other actions pass through.
        otpInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imm.showSoftInput(fakeOtpEt, 0);
                    firstNo.setText("");
                    secondNo.setText("");
                    thirdNo.setText("");
                    fakeOtpEt.setText("");
                    fakeOtpEt.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // Joins the three fields in order into one OTP string and sends it with contact id
        // countryCode+mobile and type 0; both callbacks dismiss the progress dialog.
        final Runnable o = new Runnable() {
            public void run() {
                VerifyOtpMessage vom = new VerifyOtpMessage();
                StringBuilder sb = new StringBuilder();
                for (EditText editText : editTexts) {
                    sb.append(editText.getText());
                }
                vom.setOtp(sb.toString());
                vom.setContactId(countryCode + mobile);
                TalkSGUtil.i("contactId = " + vom.getContactId());
                vom.setType(0);
                TalkSGUtil.showPd(c, null, "Verifying..", true, false);
                VerifyPhoneOtpHandler o = new VerifyPhoneOtpHandler(c, countryCode, mobile) {
                    @Override
                    public void onSucceedOtp(boolean isReg) {
                        TalkSGUtil.dismissDialog();
                        // Called only to obtain that instance on this thread before contact
                        // loading starts on a thread of its own.
                        SingleHandlerThread_.getInstance_(context);
                        new Thread(new Runnable() {
                            public void run() {
                                ContactLoadingTask_ contactLoadingTask = ContactLoadingTask_.getInstance_(context);
                                contactLoadingTask.setCheckRegRecipHandler(new CheckRegRecipHandler(context));
                                contactLoadingTask.execute();
                            }
                        }).start();
                        // if already registered, dismiss overlay
                        if (isReg) {
                            TalkSGUtil.dismissAlertDialog(RegistrationAlertDialog.this);
                            TalkSGUtil.dismissDialog();
                        } else {
                            // A new account still needs a name, so the OTP view gives way to the
                            // name view.
                            View nameView = getView(CONTENT_TYPE.NAME);
                            switchContentView(otpView, nameView);
                        }
                        // The cache reload runs on both branches, after the dialog is dismissed or
                        // the name view is shown.
                        TsCacheHelper_ cacheHelper = TsCacheHelper_.getInstance_(context);
                        cacheHelper.reloadAllCache();
                    }

                    @Override
                    public void onFailOtp() {
                        // A rejected code clears all four fields and refocuses the hidden one, so
                        // the code can be typed again from an empty entry.
                        TalkSGUtil.dismissDialog();
                        firstNo.setText("");
                        secondNo.setText("");
                        thirdNo.setText("");
                        fakeOtpEt.setText("");
                        fakeOtpEt.requestFocus();
                    }
                };
                messagingEngine.addMessage(vom, o);
            }
        };
        OtpActivity.NumberTextWatcher numberTextWatcher = new OtpActivity.NumberTextWatcher(editTexts, fakeOtpEt, o);
        numberTextWatcher.init();
        Button back = (Button) otpView.findViewById(R.id.b_otp_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchContentView(otpView, backButtonTargetView);
            }
        });

        // Resend registers again with force set and the mobile contact type, and on reply clears
        // the fields for the new code; unlike register, its reply never leads to the status 25
        // prompt.
        Button resend = (Button) otpView.findViewById(R.id.b_otp_resend);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationMessage rm = new RegistrationMessage();
                rm.setCountryCode(countryCode);
                rm.setPhone(mobile);
                rm.setForce(true);
                rm.setContactType(RegistrationMessage.CONTACT_TYPE.MOBILE);
                messagingEngine.addMessage(rm, new RegisterHandler(c, regParams) {
                    @Override
                    public void onRegister(int statusCode) {
                        firstNo.setText("");
                        secondNo.setText("");
                        thirdNo.setText("");
                        fakeOtpEt.setText("");
                        fakeOtpEt.requestFocus();
                    }

                    @Override
                    public void onPostExecute() {
                        TalkSGUtil.dismissDialog();
                    }
                });
                TalkSGUtil.showPd(c, "", "Resending..");
            }
        });

        title = "Enter OTP";
        return otpView;
    }

    /**
     * Builds the name screen. Submit sends the field's text untrimmed. Only a "SUCCESS"
     * responseData saves the name to preferences, clears the isDereg flag, updates the cached user
     * and dismisses this dialog.
     */
    private View getEnterNameView() {
        final View enterNameView = getLayoutInflater().inflate(R.layout.enter_name, null);
        final EditText enterName = (EditText) enterNameView.findViewById(R.id.et_enter_name);
        final TextView textCount = (TextView) enterNameView.findViewById(R.id.tv_enter_name_length);
        final Button enterNameSubmit = (Button) enterNameView.findViewById(R.id.b_enter_name_submit);

        new EnterNameActivity.PushNameWatcher(enterName, textCount, enterNameSubmit);
        enterNameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterNameMessage message = new EnterNameMessage();
                final String name = enterName.getText().toString();
                message.setName(name);
                messagingEngine.addMessage(message, new AbstractHandler(Looper.getMainLooper(), c) {
                    @Override
                    public void myHandleMessage(Message myMsg) {
                        // Any other response leaves the dialog on the name screen, while
                        // onPostExecute still closes the progress dialog.
                        if (myMsg.getData().getString("responseData").equalsIgnoreCase("SUCCESS")) {
                            // Save the name to shared prefs
                            TalkSGPref_ talkSGPref_ = new TalkSGPref_(context);
                            talkSGPref_.edit()
                                    .userName().put(name)
                                    .isDereg().put(false)
                                    .apply();

                            User user = TsCacheHelper_.getInstance_(context).getUser();
                            user.setName(name);
                            UserHelper_.getInstance_(context).createOrUpdateUser(user);
                            TalkSGUtil.dismissAlertDialog(RegistrationAlertDialog.this);
                        }
                    }

                    @Override
                    public void onPostExecute() {
                        TalkSGUtil.dismissDialog();
                    }
                });
                TalkSGUtil.showPd(c, "", "Saving..");
            }
        });
        title = "Enter Name";
        return enterNameView;
    }

    /**
     * Builds one transparent blue button for each saved entry that has both a country code and a
     * number in its meta map, skipping the rest, and adds an "Add New Mobile" button last.
     * Choosing an entry registers it with the OTP step and uses this list as the OTP view's back
     * target. "Add New Mobile" opens the form with this list as its back target.
     */
    private View getChooseMobileView() {
        // create button with each contact entries
        final LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        ll.setPadding(5, 10, 5, 10);
        for (ContactEntry ce : mobileContacts) {
            Button b = new Button(c);
            final Map<String, String> meta = ce.getMeta();
            if (meta == null) continue;  // should not happen
            final String cc = meta.get("contact.entry.country.code");
            final String mb = meta.get("contact.entry.mobile");
            if (cc == null || cc.isEmpty() || mb == null || mb.isEmpty()) continue; // should not happen
            // The dash is bolded: "65 <b>-</b> 91234567" displays as 65 - 91234567.
            b.setText(Html.fromHtml(cc + " " + "<b>-" + "</b> " + mb));
            b.setGravity(android.view.Gravity.CENTER);
            b.setTextColor(Color.BLUE);
            b.setBackgroundColor(Color.TRANSPARENT);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countryCode = cc;
                    mobile = mb;
                    register(ll, true);
                }
            });
            ll.addView(b);
        }
        Button addMobile = new Button(c);
        addMobile.setText("Add New Mobile");
        addMobile.setGravity(android.view.Gravity.CENTER);
        addMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchContentView(ll, getView(CONTENT_TYPE.REGISTER, ll));
            }
        });

        ll.addView(addMobile);

        title = "Choose Primary Mobile Number";
        // Hides any keyboard still open when the chooser is shown.
        hideKeyboard(ll);
        return ll;
    }

    /**
     * One value per screen that getView can build.
     */
    enum CONTENT_TYPE {CHOOSE, REGISTER, OTP, NAME}
}
