/*
 * Lets the user mark up a picture file with freehand pen or embossed highlight strokes, then
 * overwrites that file with the marked image and hands its path to an upload service. Loading
 * starts in onResume, which posts a delayed message. The handler decodes the file into
 * capturedImage, and setupDrawView lays a FreeDrawView over it inside imageHolder. Strokes use the
 * shared drawPaint and are baked into drawBitmap through drawCanvas. The pen popup, color picker
 * and stroke dialogs change that paint and record strokeWidth, penColor and highlightMode, which
 * setupPaint reapplies whenever it builds a new paint. Sending checks for a summary and a network
 * connection, then ImageUploadTask saves the image off the main thread and starts
 * UploadImageService.
 */
package com.sylenia.tripod.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylenia.tripod.R;
import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.listeners.BackboneCallbackListener;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.services.UploadImageService;
import com.sylenia.tripod.utils.NetworkConnection;
import com.sylenia.tripod.views.ColorPickerDialog;
import com.sylenia.tripod.views.ColorPickerPalette;
import com.sylenia.tripod.views.ColorPickerSwatch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The host activity must implement BackboneCallbackListener, and the upload path also casts it to
 * TripodSensor. The arguments must carry IMAGE_PATH and may carry IMAGE_WARTER_MARK_DETAILS.
 */
public class ScreenCaptureFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = ScreenCaptureFragment.class.getSimpleName();
    private static final int MSG_LOAD_PICTURE = 1;
    private BackboneCallbackListener callbackListener;
    private ImageView capturedImage;
    private Bitmap drawBitmap;
    private Canvas drawCanvas;
    private Paint drawPaint;
    private Paint bitmapPaint;
    private Path drawPath;
    private String imagePath;
    /**
     * Pen settings are kept in fields so they survive a rebuilt paint, because setupPaint reads
     * them each time. The starting width is 5 pixels.
     */
    private boolean highlightMode = false;
    private int strokeWidth = 5;
    private int penColor;
    private FreeDrawView drawView;
    private RelativeLayout imageHolder;
    /**
     * Nine starting entries for recentColors, copied in by initRecentColors.
     */
    private int[] defaultColors = {0xFF00FFFF, 0xFFCCCCCC, 0xFF000000, 0xFF0000FF,
            0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF888888, 0xffffff00};
    private ImageButton penSettingsButton;
    private PopupWindow penSettingsPopup;
    private int currentColor;
    private TextView currentColorView;
    private EmbossMaskFilter highlightFilter;
    /**
     * colorChangedListener caps this list at 14. Once the list is full, a new pick replaces the
     * last entry.
     */
    private ArrayList<Integer> recentColors = new ArrayList<>();
    private Bitmap screenBitmap;
    private ImageButton clearButton;
    private ProgressBar progressBar;
    private String summaryText;
    private String descriptionText;
    /**
     * markWaterMark reads this array by index, so when it is non-null it needs at least four
     * entries.
     */
    private String[] watermarkDetails;
    private String description;
    private EditText summaryField;
    private Context context;
    private String errorMessage;
    private String transmitTitle;
    private String completeMessage;
    private String submittingMessage;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private boolean skipWatermark = false;
    private ProgressDialog progressDialog;
    /**
     * Runs the delayed load. It rereads IMAGE_PATH and loads the picture only if the file still
     * exists. It hides the progress bar either way, so a file that vanished leaves an empty screen
     * rather than a spinner.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_PICTURE:
                    imagePath = getArguments().getString("IMAGE_PATH");
                    if (imagePath != null) {
                        if (new File(imagePath).exists()) {
                            loadPicture(imagePath);
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };
    private ColorPickerPalette colorPalette;
    /**
     * Keeps drawPaint, highlightMode and the popup's pen icon in step with the pen-type radio
     * buttons. penTypeImage exists only once a pen popup has been built.
     */
    private RadioGroup.OnCheckedChangeListener penTypeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.backbone_pen_settings_pen) {
                if (drawPaint != null) {
                    // Plain pen: dropping the emboss filter makes later strokes flat.
                    drawPaint.setMaskFilter(null);
                }
                highlightMode = false;
                if (penTypeImage != null) {
                    penTypeImage.setBackgroundResource(R.drawable.ic_backbone_img_pen);
                }

            } else if (checkedId == R.id.backbone_pen_settings_highlight) {
                // The filter is set only when it differs, so a repeated check leaves the paint
                // unchanged. Before the picture loads there is no paint yet; setupPaint then
                // applies highlightMode.
                if (drawPaint != null && drawPaint.getMaskFilter() != highlightFilter) {
                    drawPaint.setMaskFilter(highlightFilter);
                }
                highlightMode = true;
                if (penTypeImage != null) {
                    penTypeImage.setBackgroundResource(R.drawable.ic_backbone_img_highlight);
                }

            }
        }
    };
    private SeekBar.OnSeekBarChangeListener strokeWidthListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            strokeWidth = progress;
            // drawPaint is null until the picture loads; setupPaint then takes strokeWidth.
            if (drawPaint != null) {
                drawPaint.setStrokeWidth(strokeWidth);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Shared listener for the close button in the pen popup; clicks from any other id are ignored.
     */
    private View.OnClickListener closePopupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.backbone_pensettings_close_popup) {
                penSettingsPopup.dismiss();
            }
        }
    };
    private ImageView penTypeImage;
    /**
     * ColorPickerDialog calls this with the picked color. Example: starting from the nine
     * defaults, five picks bring the list to 14. A fifteenth pick removes the fourteenth entry and
     * appends the new color, so the list stays at 14.
     */
    private ColorPickerDialog.OnColorChangedListener colorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
        @Override
        public void colorChanged(int color) {
            if (recentColors.size() < 14) {
                recentColors.add(color);
            } else {
                recentColors.remove(recentColors.size() - 1);
                // Appending at size() right after the removal puts the new color in the slot just
                // freed.
                recentColors.add(recentColors.size(), color);
            }
            currentColorView.setTextColor(color);
            setPenColor(color);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the host cannot receive onShowAllActions.
        try {
            callbackListener = (BackboneCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement " +
                    "BackboneCallbackListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.backbone_fragment_screen_capture_layout, container, false);
        // currentColor drives the swatch text and the palette selection, while penColor is what
        // setupPaint gives the stroke paint. They start from separate red values, and setPenColor
        // later sets both to the same color.
        currentColor = Color.RED;
        imagePath = getArguments().getString("IMAGE_PATH");
        watermarkDetails = getArguments().getStringArray("IMAGE_WARTER_MARK_DETAILS");
        penColor = getResources().getColor(R.color.Red);
        // This must be set before bindButtons, which loads the pen font through this context.
        context = getActivity().getApplicationContext();
        bindImageViews(rootView);
        bindButtons(rootView);
        // Replaces the list the field was initialised with, so recentColors restarts from the
        // defaults each time the view is created.
        initRecentColors();
        submittingMessage = getString(R.string.tripod_message_submiting);
        transmitTitle = getString(R.string.tripod_title_picture_transmit);
        completeMessage = getString(R.string.tripod_message_submit_complete);
        errorMessage = getString(R.string.tripod_error_submitting_picture);
        return rootView;
    }

    private void bindButtons(View rootView) {
        penSettingsButton = (ImageButton) rootView
                .findViewById(R.id.backbone_pen_settings);
        penSettingsButton.setOnClickListener(this);
        currentColorView = (TextView) rootView.findViewById(R.id.current_color);
        currentColorView.setOnClickListener(this);
        // Typeface.createFromAsset throws if pen.ttf is not among the app's assets.
        Typeface font = Typeface.createFromAsset(context.getResources().getAssets(), "pen.ttf");
        currentColorView.setTypeface(font);
        currentColorView.setTextColor(currentColor);
        clearButton = (ImageButton) rootView.findViewById(R.id.backbone_clear_marks);
        clearButton.setOnClickListener(this);
        ImageButton sendImage = (ImageButton) rootView.findViewById(R.id.backbone_send_image);
        sendImage.setOnClickListener(this);
        ImageButton showAllActionsButton = (ImageButton) rootView.findViewById(R.id.backbone_show_all_actions);
        showAllActionsButton.setOnClickListener(this);
        ImageButton addPhotoDetails = (ImageButton) rootView.findViewById(R.id.backbone_add_screenshot_details);
        addPhotoDetails.setOnClickListener(this);
        // Hides the host's action bar while this screen is shown; a host without an action bar is
        // tolerated.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void bindImageViews(View rootView) {
        capturedImage = (ImageView) rootView.findViewById(R.id.attribute_captured_image);
        imageHolder = (RelativeLayout) rootView.findViewById(R.id.backbone_attribute_add_image_holder);
        summaryField = (EditText) rootView.findViewById(R.id.backbone_screenshot_summary);
        progressBar = (ProgressBar) rootView.findViewById(R.id.marker_image_progress);
    }

    private void initRecentColors() {
        recentColors = new ArrayList<>();
        for (int color : defaultColors) {
            recentColors.add(color);
        }
    }

    /**
     * Reads imageHolder's current size, which is zero before layout, and sizes the new view's
     * bitmap from it. It runs on the first load and after every clear, and each run gets a fresh
     * paint from setupPaint.
     */
    private void setupDrawView() {
        int w = imageHolder.getWidth();
        int h = imageHolder.getHeight();
        drawView = new FreeDrawView(getActivity(), w, h);
        drawView.setDrawingCacheEnabled(true);
        // Replaces the white background set in the FreeDrawView constructor.
        drawView.setBackgroundResource(R.color.transparent);
        setupPaint();
        imageHolder.addView(drawView);

    }

    /**
     * Builds a new stroke paint from penColor, strokeWidth and highlightMode, so settings chosen
     * before the picture loaded or before a clear take effect here. Round joins and caps give the
     * chained quad segments rounded joints and ends.
     */
    private void setupPaint() {
        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setColor(penColor);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeWidth(strokeWidth);
        // The arguments are light direction {1,1,1}, ambient 0.4, specular 6 and blur radius 3.5.
        // A new filter object is made on each call, so the identity check in penTypeListener
        // compares against the latest one.
        highlightFilter = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
        if (highlightMode) {
            drawPaint.setMaskFilter(highlightFilter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // imagePath must be non-null here. If the file is missing, the activity is closed instead
        // of loading anything. Once loaded, the picture and its strokes stay across a pause.
        if (drawView != null) {
            return;
        }
        if (new File(imagePath).exists()) {
            Message msgObj = messageHandler.obtainMessage(MSG_LOAD_PICTURE);
            messageHandler.sendMessageDelayed(msgObj, 1000);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.backbone_image_edit_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes without saving and still returns the superclass result.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        } else if (item.getItemId() == R.id.back_bone_save_image) {
            saveMarkedImage();
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any failure is caught here and only logged, including the null bitmap BitmapFactory returns
     * for an undecodable file. In that case the screen shows no image and no draw view.
     */
    private void loadPicture(String filePath) {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                File imageFile = new File(filePath);
                if (imageFile.exists()) {
                    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                    int width = displaymetrics.widthPixels;
                    int height = displaymetrics.heightPixels;
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    capturedImage.setImageBitmap(bitmap);
                    // FreeDrawView's constructor and onSizeChanged read this view's drawing cache
                    // to seed the stroke bitmap.
                    capturedImage.setDrawingCacheEnabled(true);
                    drawBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // Scaled to the display's pixel size, without keeping the picture's aspect
                    // ratio.
                    screenBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    setupDrawView();
                }
            }
        } catch (Exception e) {
            BLog.e(LOG_TAG, "setPic() :: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns a new watermarked bitmap. A file that cannot be decoded gives a null source, and
     * markWaterMark then throws a NullPointerException.
     */
    public Bitmap getWaterMarkBitMap(String inputFile) {
        return markWaterMark(BitmapFactory.decodeFile(inputFile), watermarkDetails);
    }

    /**
     * Copies src into a new bitmap of the same size and config, then writes four left-aligned
     * lines of text at size 50 in the default black paint. The text starts 600 px left of the
     * right edge and 200 px above the bottom. watermark must hold strings at indexes 0 to 3.
     */
    public static Bitmap markWaterMark(Bitmap src, String[] watermark) {

        int w = src.getWidth();
        int h = src.getHeight();
        int correctWidth = 600;
        int correctHeight = 200;
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint();

        int textSize = 50;
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        paint.setTextAlign(Paint.Align.LEFT);
        // Example: on a 1080 x 1920 bitmap the first baseline sits at x 480, y 1720. On a bitmap
        // narrower than 600 px the x is negative, so the text starts past the left edge.
        int finalHeigh = h - correctHeight;
        int finalwidth = w - correctWidth;
        canvas.drawText(watermark[0], finalwidth, finalHeigh, paint);
        // Each later line moves down by the font's ascent-to-descent height, so the four lines
        // stack without overlapping.
        finalHeigh += -paint.ascent() + paint.descent();
        canvas.drawText("Unit # " + watermark[1], finalwidth, finalHeigh, paint);
        finalHeigh += -paint.ascent() + paint.descent();
        canvas.drawText(watermark[2] + " : " + watermark[3], finalwidth, finalHeigh, paint);
        finalHeigh += -paint.ascent() + paint.descent();
        // The last line is the current date and time, formatted in the device's default locale.
        canvas.drawText(DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()), finalwidth, finalHeigh, paint);
        return result;
    }

    /**
     * Dispatches each button bound in bindButtons by view id. The add-details button opens the
     * stroke-width dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backbone_clear_marks && drawView != null) {
            // Removing the holder's children discards drawView and every stroke. The new view
            // starts again from the plain image. Before the picture loads there is nothing to clear.
            imageHolder.removeAllViews();
            setupDrawView();
        } else if (id == R.id.backbone_send_image) {
            showPictureDetailsDialog();
        } else if (id == R.id.backbone_show_all_actions) {
            // The host activity handles this.
            callbackListener.onShowAllActions();
        } else if (id == R.id.backbone_add_screenshot_details) {
            showStrokeDialog();
        } else if (id == R.id.current_color) {
            showColorPicker();
        } else if (id == R.id.backbone_pen_settings) {
            showPenSettings();
        }
    }

    /**
     * Builds a new popup on every call, so penTypeImage and the palette are rebound to fresh
     * views. The popup's top-left corner is placed at the button's screen position, shifted down
     * by 90 px.
     */
    private void showPenSettings() {
        int[] location = new int[2];
        penSettingsButton.getLocationOnScreen(location);
        Point p = new Point();
        p.x = location[0];
        p.y = location[1];
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.backbone_pensettings_layout, null);
        penSettingsPopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        penSettingsPopup.setFocusable(true);
        // An empty background together with outside-touchable lets a touch outside the popup
        // dismiss it.
        penSettingsPopup.setBackgroundDrawable(new BitmapDrawable());
        penSettingsPopup.setOutsideTouchable(true);
        setupPenPopup(popupView);
        int popupWidth = 0;
        int popupHeight = 90;
        penSettingsPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, p.x + popupWidth, p.y + popupHeight);
    }

    /**
     * The radio listener is attached before check(), so the check itself runs penTypeListener and
     * applies highlightMode to the paint. check() fires nothing when that button is already
     * checked, and the explicit icon updates cover that case.
     */
    private void setupPenPopup(View view) {
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.backbone_pensettings_close_popup);
        closeButton.setOnClickListener(closePopupListener);
        penTypeImage = (ImageView) view.findViewById(R.id.bacbone_pen_type_image);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.backbone_pensettings_pen_width);
        // A progress of 0 gives a zero stroke width, which Android draws as a one-pixel hairline.
        seekBar.setMax(100);
        seekBar.setProgress(strokeWidth);
        seekBar.setOnSeekBarChangeListener(strokeWidthListener);
        RadioGroup penType = (RadioGroup) view.findViewById(R.id.backbone_pen_settings_pentype);
        penType.setOnCheckedChangeListener(penTypeListener);
        if (highlightMode) {
            penType.check(R.id.backbone_pen_settings_highlight);
            if (penTypeImage != null) {
                penTypeImage.setBackgroundResource(R.drawable.ic_backbone_img_highlight);
            }
        } else {
            penType.check(R.id.backbone_pen_settings_pen);
            if (penTypeImage != null) {
                penTypeImage.setBackgroundResource(R.drawable.ic_backbone_img_pen);
            }
        }
        setupColorPalette(view);
    }

    /**
     * Shows recentColors with currentColor marked. Picking a swatch makes it the pen color and
     * closes the popup, while the custom entry opens the full color picker instead.
     */
    private void setupColorPalette(View view) {
        colorPalette = (ColorPickerPalette) view.findViewById(R.id.backbone_color_picker);
        colorPalette.init(2, 5, new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onCustomColorSeleted() {
                showColorPicker();
            }

            @Override
            public void onColorSelected(int color) {
                currentColor = color;
                colorPalette.drawPalette(recentColors, currentColor);
                setPenColor(color);
                penSettingsPopup.dismiss();
            }
        });
        colorPalette.drawPalette(recentColors, currentColor);
    }

    /**
     * An alternative width picker with a range of 0 to 50. It calls drawPaint without a null
     * check, so it needs the picture to have loaded.
     */
    private void showStrokeWidthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        SeekBar seekBar = new SeekBar(getActivity());
        seekBar.setMax(50);
        seekBar.setProgress(strokeWidth);
        final AlertDialog alertDialog = builder.create();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress change stores the width and applies it directly to the paint.
                strokeWidth = progress;
                drawPaint.setStrokeWidth(strokeWidth);
                alertDialog.cancel();
                alertDialog.dismiss();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setView(seekBar);
        builder.show();
    }

    /**
     * Reuses strokeWidthListener, so width changes reach drawPaint at once and are kept for later
     * paints. The dialog has no buttons of its own.
     */
    private void showStrokeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Stroke");
        final AlertDialog alertDialog = builder.create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.backbone_pen_stoke, null);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.backbone_pensettings_pen_width);
        seekBar.setMax(100);
        seekBar.setProgress(strokeWidth);
        seekBar.setOnSeekBarChangeListener(strokeWidthListener);
        builder.setView(view);
        builder.show();
    }

    /**
     * Collects a summary and a description before upload, prefilling the summary from the
     * on-screen field. The builder's buttons get empty handlers only so that the dialog creates
     * them, and the real handlers are set after show().
     */
    private void showPictureDetailsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Picture Details");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.backbone_picture_summary, null);
        final EditText summaryInput = (EditText) view.findViewById(R.id.backbone_picture_details_summary);
        summaryInput.setText(summaryField.getText());
        final EditText descriptionInput = (EditText) view.findViewById(R.id.backbone_picture_details_description);
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog detailsDialog = builder.create();
        detailsDialog.show();
        // Buttons are rebound after show() so the dialog stays open when validation fails
        Button okButton = detailsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The summary is copied back to the screen field and both texts are stored before
                // validation, so a failed attempt keeps what was typed.
                summaryField.setText(summaryInput.getText());
                descriptionText = descriptionInput.getText().toString();
                summaryText = summaryInput.getText().toString();
                description = descriptionText;
                // Only a non-empty summary with a live network connection closes the dialog and
                // starts the save-and-upload task; otherwise a toast explains and the dialog stays
                // open.
                if (!TextUtils.isEmpty(summaryInput.getText().toString())) {
                    if (NetworkConnection.isConnectedToNetwork(context)) {
                        detailsDialog.dismiss();
                        new ImageUploadTask().execute();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.tripod_message_no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Enter Summary", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancelButton = detailsDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsDialog.dismiss();
            }
        });
    }

    /**
     * Does the same filter switch as penTypeListener but leaves highlightMode and the icon
     * unchanged. drawPaint must not be null.
     */
    private void setHighlightEnabled(boolean show) {
        if (show) {
            if (drawPaint.getMaskFilter() != highlightFilter) {
                drawPaint.setMaskFilter(highlightFilter);
            }
        } else {
            drawPaint.setMaskFilter(null);
        }

    }

    /**
     * Opens the full picker seeded with currentColor; the picked color arrives in
     * colorChangedListener.
     */
    private void showColorPicker() {
        new ColorPickerDialog(getActivity(), colorChangedListener, currentColor).show();
    }

    /**
     * Keeps its bitmap, canvas, path and paint in the fragment's fields, so building a new
     * instance replaces the previous one's state. Finished strokes are drawn into drawBitmap,
     * while the stroke in progress lives only in drawPath until the finger lifts.
     */
    public class FreeDrawView extends View {

        /**
         * The minimum movement in pixels, along either axis, before a move adds a segment.
         */
        private static final float MOVE_TOLERANCE = 4;
        private float lastX;
        private float lastY;

        public FreeDrawView(Context context, int w, int h) {
            super(context);
            setBackgroundColor(Color.WHITE);
            // The stroke bitmap starts as the image view's drawing cache scaled to the holder
            // size, so strokes are drawn over a copy of the picture.
            drawBitmap = Bitmap.createScaledBitmap(capturedImage.getDrawingCache(), w, h, true);
            drawCanvas = new Canvas(drawBitmap);
            drawPath = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
            // SRC mode copies the bitmap's pixels, alpha included, instead of blending them with
            // what lies beneath.
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
            drawBitmap = Bitmap.createScaledBitmap(capturedImage.getDrawingCache(), w, h, true);
            drawCanvas = new Canvas(drawBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing transparent in the default SRC_OVER mode leaves the canvas unchanged.
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawBitmap(drawBitmap, 0, 0, bitmapPaint);
            // The stroke in progress is drawn live on top, using the current paint.
            canvas.drawPath(drawPath, drawPaint);
        }

        /**
         * Discards any unfinished path and starts a new one at the touch point.
         */
        private void startStroke(float x, float y) {

            drawPath.reset();
            drawPath.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        /**
         * Adds a quadratic segment whose control point is the last accepted point and whose end is
         * the midpoint to the new point, which smooths the line. Example: from (10,10), a move to
         * (20,14) passes the tolerance with dx 10 and curves to (15,12). A move to (12,13) is
         * ignored, and lastX and lastY stay put.
         */
        private void moveStroke(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= MOVE_TOLERANCE || dy >= MOVE_TOLERANCE) {
                drawPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
            }
        }

        /**
         * Closes the path at the last accepted point and bakes it into drawBitmap with the paint's
         * current settings. It then clears the path so onDraw does not draw it a second time. Any
         * final movement under the tolerance is not included.
         */
        private void endStroke() {
            drawPath.lineTo(lastX, lastY);
            drawCanvas.drawPath(drawPath, drawPaint);
            drawPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    invalidate();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Overwrites the file at imagePath with drawView's drawing cache as a JPEG at quality 50. That
     * cache holds the picture plus strokes at the holder's size, not the file's original size. The
     * image is watermarked when details were given and skipWatermark is false. Before the picture
     * loads, drawView is null, and the resulting NullPointerException is caught and logged before
     * the file is touched.
     */
    private void saveMarkedImage() {
        try {
            if (imagePath != null && imagePath.length() > 0) {
                File originalImage = new File(imagePath);
                Bitmap originalBitmap = Bitmap.createBitmap(drawView.getDrawingCache());
                if (!skipWatermark) {
                    if (watermarkDetails != null) {
                        originalBitmap = markWaterMark(originalBitmap, watermarkDetails);
                    }
                }
                if (originalImage.exists()) {
                    originalImage.delete();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(originalImage);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (IOException e) {
            BLog.e(LOG_TAG, "saveMarkedImage() :: " + e.getMessage());
        } catch (NullPointerException e) {
            BLog.e(LOG_TAG, "saveMarkedImage() :: " + e.getMessage());
        }
    }

    /**
     * Writes the marked image on a worker thread. Then, on the main thread, it hands the path and
     * the texts to UploadImageService and closes the screen.
     */
    private class ImageUploadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            saveImageInBackground(params);
            return null;
        }

        protected void saveImageInBackground(Void... params) {
            saveMarkedImage();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPostUpload(aVoid);
        }

        protected void onPostUpload(Void aVoid) {
            super.onPostExecute(aVoid);
            // The service gets the path, not the image, so it relies on saveMarkedImage having
            // rewritten that file.
            // The application context outlives the screen, which the user may have left by now.
            Intent uploadImageIntent = new Intent(context, UploadImageService.class);
            uploadImageIntent.putExtra("imagePath", imagePath);
            uploadImageIntent.putExtra("summary", summaryText);
            uploadImageIntent.putExtra("description", description);
            context.startService(uploadImageIntent);
            // getActivity() is null if the fragment was detached during the save. The service has
            // been started either way.
            if (getActivity() != null) {
                ((TripodSensor) getActivity()).setActionComplete();
                getActivity().finish();
            }
        }
    }

    /**
     * Keeps penColor and currentColor equal to the latest pick. While no paint exists yet,
     * setupPaint picks up penColor later.
     */
    private void setPenColor(int colorCode) {
        if (drawPaint != null) {
            drawPaint.setColor(colorCode);
        }
        penColor = colorCode;
        currentColor = colorCode;
    }
}
