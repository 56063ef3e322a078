/*
 * Builds the app's alert dialogs on one shared CustomDialog. choseDialog maps an integer code to a
 * setup method, which replaces the title, text and button handlers. The caller then displays the
 * result through showDialog; clearHistory is the only setup method that shows the dialog itself.
 * Depending on the code, button handlers hide the dialog and may open the account editor, change
 * the engine's registration state, delete the call history, or finish the activity given through
 * setActivity. lastDialogId is the only state kept between calls, and it is used to skip
 * rebuilding a dialog that is already on screen.
 */
package ru.torrobex.mobilelk.Views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import io.realm.Realm;
import io.realm.RealmResults;

import ru.torrobex.mobilelk.Activity.AccountEditorActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;

public class DefaultCustomDialogs {

    /**
     * Codes accepted by choseDialog; any value not listed here, including 0, falls through to
     * defaultError.
     */
    public static final int FAKE = 401;
    public static final int Status_403 = 403;
    public static final int Status_404 = 404;
    public static final int Status_408 = 408; // нет ответа от сервера
    public static final int WRONG_USER_AGENT = 1002; // неправильный юзер_агент
    public static final int REG_DUPLICATE = 1003;
    public static final int InvalidCredentials = 1000; // недостаточно данных пользователя
    public static final int NOT_FOUND = 1100;
    public static final int NO_CODECS_MATCH = 1101;
    public static final int PRESENTS_LIMIT_REACH = 1204;
    public static final int isNoMicrofone = 1301;

    /**
     * The single dialog whose content every setup method overwrites; setCustomDialog can swap it
     * for another instance.
     */
    private CustomDialog customDialog;
    private Context context;
    /**
     * Stays null until setActivity is called; only the isNoMicrophone handler reads it.
     */
    private Activity activity;

    public DefaultCustomDialogs(Context context) {
            this.context = context;
            customDialog = new CustomDialog(context);
    }
    /**
     * Code of the last dialog requested through choseDialog; it starts at 0, which matches none of
     * the codes above.
     */
    private int lastDialogId = 0;

    /**
     * Nothing is displayed here, so callers must follow with showDialog. The guard skips only when
     * the same code arrives while its dialog is visible. Example: 404 arrives and its dialog is
     * shown; a second 404 returns early and leaves it untouched; a following 408 overwrites the
     * content in place.
     */
    public void choseDialog(int dialogID) {
        if (customDialog.getDialog().isShowing() && lastDialogId == dialogID) return;
            // Recorded even when the dialog is not visible yet, so the guard compares against the
            // last request, not the last shown dialog.
            lastDialogId = dialogID;
        switch (dialogID) {
            case InvalidCredentials:
                invalidCredentials();
                break;
            case FAKE:
                fakeRegistration();
                break;
            case Status_403:
                status403();
                break;
            case Status_404:
                status404();
                break;
            case Status_408:
                status408();
                break;
            case WRONG_USER_AGENT:
                wrongUserAgent();
                break;
            case REG_DUPLICATE:
                accountRegDuplicate();
                break;
            case NOT_FOUND:
                notFound();
                break;
            case NO_CODECS_MATCH:
                noCodecsMatch();
                break;
            case PRESENTS_LIMIT_REACH:
                presentsLimitReach();
                break;
            case isNoMicrofone:
                isNoMicrophone();
                break;
            default:
                defaultError();
                break;
        }
    }

    /**
     * Dismisses whatever content is currently set on the shared dialog.
     */
    public void hideLastDialog() {
        if (customDialog != null)
            customDialog.hideDialog();
    }

    public void showDialog() {
        if (customDialog != null)
            customDialog.showDialog();
    }

    /**
     * Not reachable through choseDialog; it fills and shows the dialog in one call.
     */
    public void clearHistory() {
        customDialog.setTitle(R.string.clear_call_history);
        customDialog.setText("Вы уверены, что хоитите очистить историю звонков?");
            customDialog.setPositiveBtn("Удалить",new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Deletion runs off the UI thread, and the dialog is hidden at once without
                // waiting for it to finish.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... unused) {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        // Realm instances are bound to the thread that opens them, so the
                        // background thread opens its own and closes it in finally even when the
                        // delete throws.
                        Realm realm = Realm.getDefaultInstance();

                        try {
                            // findAll selects every call history record, so the whole history is
                            // removed in a single transaction.
                            RealmResults<CallHistoryRecord> results = realm.where(CallHistoryRecord.class).findAll();
                            realm.beginTransaction();
                            results.deleteAllFromRealm();
                            realm.commitTransaction();
                        }
                        finally {
                            realm.close();
                        }
                        return null;
                    }
                }.execute();
                customDialog.hideDialog();
                }

            });

            customDialog.setNegativeBtn("Отмена",new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.hideDialog();
                }
            });

        customDialog.showDialog();
    }
    /**
     * Used for InvalidCredentials: the positive button sends the user to the account editor, the
     * negative one only closes.
     */
    public void invalidCredentials() {
        customDialog.setTitle(R.string.registration_failure);
        customDialog.setText(R.string.not_enough_credentials_for_registration);
        customDialog.setPositiveBtn(R.string.modify, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccountSettings();
                customDialog.hideDialog();
            }
        });
        customDialog.setNegativeBtn(R.string.later, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    /**
     * Same buttons as invalidCredentials, but with a cancel label and an account settings message.
     */
    public void fakeRegistration() {
        customDialog.setTitle(R.string.registration_failure);
        customDialog.setText(R.string.auth_error_check_account_settings);
        customDialog.setPositiveBtn(R.string.modify, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccountSettings();
                customDialog.hideDialog();
            }
        });
        customDialog.setNegativeBtn(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    /**
     * Sets only a dismiss button; no navigation follows.
     */
    public void status403() {
        customDialog.setTitle(R.string.registration_failure);
        customDialog.setText(R.string.server_temporary_unavailable);

        customDialog.setNegativeBtn("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    /**
     * status404, status408 and wrongUserAgent share one pattern: a verify button that opens the
     * account editor and a cancel button.
     */
    public void status404() {
        customDialog.setTitle(R.string.registration_failure);
        customDialog.setText(R.string.user_not_found);
        customDialog.setPositiveBtn(R.string.verify, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccountSettings();
                customDialog.hideDialog();
            }
        });
        customDialog.setNegativeBtn(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    public void status408() {
        customDialog.setTitle(R.string.registration_failure);
        customDialog.setText(R.string.request_timeout_can_not_get_resp_from_srv);
        customDialog.setPositiveBtn(R.string.verify, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccountSettings();
                customDialog.hideDialog();
            }
        });
        customDialog.setNegativeBtn(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    public void wrongUserAgent() {
        customDialog.setTitle(R.string.registration_failure);
        customDialog.setText(R.string.wrong_user_agent);
        customDialog.setPositiveBtn(R.string.verify, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccountSettings();
                customDialog.hideDialog();
            }
        });
        customDialog.setNegativeBtn(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    /**
     * Each answer passes true or false to the engine's changeRegistrationState before the dialog
     * closes, so neither button leaves the engine without a decision.
     */
    public void accountRegDuplicate() {
        customDialog.setTitle(R.string.registration_failure);
        customDialog.setText(R.string.account_reg_duplication_msg);

            customDialog.setPositiveBtn("Да",new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                EngineService.getInstance().changeRegistrationState(true);
                customDialog.hideDialog();
                }

            });

            customDialog.setNegativeBtn("Отмена",new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                EngineService.getInstance().changeRegistrationState(false);
                customDialog.hideDialog();
                }
            });
    }
    public void presentsLimitReach() {
        customDialog.setTitle(R.string.subscription_limit_reached_title);
        customDialog.setText(R.string.subscription_limit_reached);

        customDialog.setNegativeBtn("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    /**
     * Dismissing also finishes the activity set through setActivity; without one, only the dialog
     * closes.
     */
    public void isNoMicrophone() {
        customDialog.setTitle(R.string.notification);
        customDialog.setText(R.string.noMicPermission);
        customDialog.setNegativeBtn("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
                if(activity != null)
                activity.finish();
            }
        });
    }
    public void defaultError() {
        customDialog.setTitle(R.string.registration_failure);
        customDialog.setText(R.string.registration_erorr);

        customDialog.setNegativeBtn("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    /**
     * notFound and noCodecsMatch use inline strings instead of string resources.
     */
    public void notFound() {
        customDialog.setTitle("Не найден");
        customDialog.setText("Вызываемый абонент не найден...");

        customDialog.setNegativeBtn("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
    public void noCodecsMatch() {
        customDialog.setTitle("Ошибка");
        customDialog.setText("Не правильная конфигурация кодеков...");

        customDialog.setNegativeBtn("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
    }
// Util method
    private void checkAccountSettings() {
        // Opens the account editor. FLAG_ACTIVITY_CLEAR_TOP brings an instance already in the task
        // forward by clearing the activities above it, instead of stacking a second copy.
        Intent intent = new Intent(context, AccountEditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
// Get set
    public CustomDialog getCustomDialog() {
        return customDialog;
    }
    /**
     * Every later setup and show call goes to the new instance; a dialog already on screen from
     * the old instance is not hidden here.
     */
    public void setCustomDialog(CustomDialog customDialog) {
        this.customDialog = customDialog;
    }
    /**
     * Delegates to the current CustomDialog, so callers can check isShowing the same way
     * choseDialog does.
     */
    public Dialog getDialog() {
        return customDialog.getDialog();
    }

    public void setActivity (Activity activity)
    {
        this.activity = activity;
    }
}
