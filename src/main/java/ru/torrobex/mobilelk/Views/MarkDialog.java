/*
 * Shows a rating dialog with five star buttons, a hidden comment field, and send and later
 * buttons, all routed through one click handler keyed by view id. Choosing one to three stars
 * fills that many stars and reveals the comment field and send button. Four or five stars, send,
 * and later each record in AppSettings that the mark is done, then close the dialog. The dialog
 * and its views are built once in the constructor, so showDialog can be called again on the same
 * instance.
 */
package ru.torrobex.mobilelk.Views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;

public class MarkDialog {
    private Context context;
    /**
     * Persists the mark flag through setIsMarkSend and, for the later button,
     * setLaterAuthBeforeMark.
     */
    private AppSettings appSettings;
    private Dialog dialog;

    private ImageButton firstStarBtn;
    private ImageButton secondStarBtn;
    private ImageButton thirdStarBtn;
    private ImageButton fourStarBtn;
    private ImageButton fiveStarBtn;
    private EditText commentField;
    private Button sendMarkBtn;
    private Button laterBtn;

    private View.OnClickListener onClickListener;

    public MarkDialog(Context context) {
        this.context = context;
        appSettings = new AppSettings(context);
        initViewComponents();
    }

    private void initViewComponents() {
        // One listener instance is shared by all seven buttons; click picks the action by view id.
        onClickListener =  view -> click(view);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mark_dialog_layout);
        // A touch outside cannot dismiss the dialog, so the user has to pick a rating or press
        // later.
        dialog.setCanceledOnTouchOutside(false);

        firstStarBtn = dialog.findViewById(R.id.firstStartBtn);
        secondStarBtn = dialog.findViewById(R.id.secondStartBtn);
        thirdStarBtn = dialog.findViewById(R.id.thirdStartBtn);
        fourStarBtn = dialog.findViewById(R.id.fourStartBtn);
        fiveStarBtn = dialog.findViewById(R.id.fiveStartBtn);
        commentField = dialog.findViewById(R.id.commentField);
        sendMarkBtn = dialog.findViewById(R.id.sendMarkBtn);
        laterBtn = dialog.findViewById(R.id.laterBtn);

        firstStarBtn.setOnClickListener(onClickListener);
        secondStarBtn.setOnClickListener(onClickListener);
        thirdStarBtn.setOnClickListener(onClickListener);
        fourStarBtn.setOnClickListener(onClickListener);
        fiveStarBtn.setOnClickListener(onClickListener);
        sendMarkBtn.setOnClickListener(onClickListener);
        laterBtn.setOnClickListener(onClickListener);
    }

    /**
     * Every branch except the first three stars closes the dialog, and each closing branch sets
     * the mark flag before closing. Ids not listed are ignored.
     */
    private void click(View view) {
        switch (view.getId()) {
            case R.id.sendMarkBtn:{
                appSettings.setIsMarkSend(true);
                sendSpecialComment();
                appSettings.setIsMarkSend(true);
                hideDialog();
            }
            break;
            case R.id.firstStartBtn:{
                setFillStar(1);
                showCommentField();
            }
            break;
            case R.id.secondStartBtn:{
                setFillStar(2);
                showCommentField();
            }
            break;
            case R.id.thirdStartBtn:{
                setFillStar(3);
                showCommentField();
            }
            break;
            // Four and five stars share a branch: no star image changes and the comment field is
            // never shown.
            case R.id.fourStartBtn:
            case R.id.fiveStartBtn:{
                appSettings.setIsMarkSend(true);
                hideDialog();
            }
            break;
            case R.id.laterBtn:{
                appSettings.setLaterAuthBeforeMark();
                appSettings.setIsMarkSend(true);
                hideDialog();
            }
            break;
        }
    }
    /**
     * Both views stay visible until the dialog is dismissed; picking another low rating only
     * repaints the stars.
     */
    private void showCommentField() {
        commentField.setVisibility(View.VISIBLE);
        sendMarkBtn.setVisibility(View.VISIBLE);
    }
    public void showDialog() {
        dialog.show();
    }
    private void hideDialog() {
        dialog.dismiss();
    }
    private void sendSpecialComment() {
        appSettings.setIsMarkSend(true);
    }
    private void openPlatMarket() {
        String url = "http://play.google.com/store/apps/details?id=com.virtualats.softphone";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
    /**
     * Only the first three star images change, and a type outside 1 to 3 leaves them as they are.
     * Each case sets all three images, so choosing 2 and then 1 turns the second star back to
     * inactive.
     */
    private void setFillStar(int type) {
        switch (type) {
            case 1: {
                firstStarBtn.setImageResource(R.drawable.ic_favorite_active);
                secondStarBtn.setImageResource(R.drawable.ic_favorite_unactive);
                thirdStarBtn.setImageResource(R.drawable.ic_favorite_unactive);
            }
            break;
            case 2: {
                firstStarBtn.setImageResource(R.drawable.ic_favorite_active);
                secondStarBtn.setImageResource(R.drawable.ic_favorite_active);
                thirdStarBtn.setImageResource(R.drawable.ic_favorite_unactive);
            }
            break;
            case 3: {
                firstStarBtn.setImageResource(R.drawable.ic_favorite_active);
                secondStarBtn.setImageResource(R.drawable.ic_favorite_active);
                thirdStarBtn.setImageResource(R.drawable.ic_favorite_active);
            }
            break;
        }
    }
}
