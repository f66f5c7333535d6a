/*
 * Shows an article's text or translation in an EditText and, when lyric mode is on, colors the
 * line that matches the player's progress. The text comes from files named by the article id in
 * the app's files directory. The host must call setCatelog after onCreateView has bound the views:
 * it enables the options, loads the text and parses the .lrc file into the LrcTools singleton,
 * which updateLrc then reads for each progress value. Font size is kept in pixels in the "config"
 * preferences, restored when the view is built and saved on pause, and pinch zoom goes through
 * zoomStart, zoom and zoomEnd. Selecting text offers a menu item that opens a dictionary dialog on
 * the selection.
 */
package org.vv.voa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.vv.business.FileDownload;
import org.vv.lrc.LrcTools;
import org.vv.vo.Catelog;

/**
 * 播放标题页面
 */
public class PlayContentFragment extends Fragment {

    private static final String TAG = "PlayContentFragment";
    /**
     * Bounds in pixels for zoom and zoomEnd, because getTextSize returns pixels and the size is
     * applied with COMPLEX_UNIT_PX.
     */
    public static final float MAX_TEXT_SIZE = 70;
    public static final float MIN_TEXT_SIZE = 20;

    EditText etContent;
    RadioGroup rdgContent;
    RadioButton rdTxt, rdTran;
    CheckBox ckbFullScreen, ckbShowLrc;
    TextView tvFontSize;
    //后台传来的标题上一次接收到的值，如果一样就不进行处理
    String lastLrc = "";
    //lrc模式还是普通文本模式
    private boolean isHighlightLrc = false;
    // 当前要显示的标题
    private Catelog catelog;
    // 窗口滚动
    ScrollView scrollView;
    /**
     * Receives full-screen toggles; it must be set before the checkbox can be tapped, as the
     * handler calls it directly.
     */
    private IPlayContentFragmentListener listener;

    public interface IPlayContentFragmentListener {
        void fullScreen(boolean isFullScreen);
    }

    public void setListener(IPlayContentFragmentListener listener) {
        this.listener = listener;
    }

    public Catelog getCatelog() {
        return catelog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores the size in pixels, the same unit onCreateView restores it in; apply writes in
        // the background.
        editor.putFloat("font_size", etContent.getTextSize());
        editor.apply();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        etContent = view.findViewById(R.id.et_content);
        rdTxt = view.findViewById(R.id.rd_txt);
        rdTran = view.findViewById(R.id.rd_tran);
        ckbFullScreen = view.findViewById(R.id.ckb_full_screen);
        ckbShowLrc = view.findViewById(R.id.ckb_show_lrc);
        tvFontSize = view.findViewById(R.id.tv_font_size);
        scrollView = view.findViewById(R.id.my_scroll_view);

        // The lyric checkbox stays disabled until setCatelog finds an .lrc file for the article.
        ckbShowLrc.setEnabled(false);

        SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // On first launch nothing is stored, so the layout's own size is the default and is kept.
        float fontSize = sp.getFloat("font_size", etContent.getTextSize());
        // The unit must be pixels: the stored value came from getTextSize, and applying it as sp
        // would scale it a second time.
        etContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        etContent.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                if (inflater != null)
                    inflater.inflate(R.menu.content_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was left unchanged.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.translate) {
                    if (etContent == null) return false;
                    if (etContent.isFocused()) {
                        final int selStart = etContent.getSelectionStart();
                        final int selEnd = etContent.getSelectionEnd();

                        // The start can follow the end when text is selected backwards, and either
                        // can be -1 without a selection; min, max and the clamp at 0 give a valid
                        // range, e.g. start 12 and end 5 give 5..12.
                        int min = Math.max(0, Math.min(selStart, selEnd));
                        int max = Math.max(0, Math.max(selStart, selEnd));

                        CharSequence selectedText = etContent.getText().subSequence(min, max);
                        String words = String.valueOf(selectedText);

                        // 查词典界面
                        AlertDict alert = new AlertDict(getContext());
                        alert.show();
                        alert.setWords(words);
                    }
                    // Finishing the mode closes the selection menu even when the field had no
                    // focus.
                    mode.finish();
                    return true;
                } else
                    return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        rdgContent = view.findViewById(R.id.rdg_content);
        // 全屏事件
        ckbFullScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                PlayContentFragment.this.listener.fullScreen(true);
            } else {
                PlayContentFragment.this.listener.fullScreen(false);
            }
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fullscreen_rotate);
            ckbFullScreen.startAnimation(anim);
        });

        // 类型切换
        rdgContent.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            switch (checkedId) {
                case R.id.rd_txt:
                    File txtFile = new File(getContext().getFilesDir(), catelog.getId() + ".txt");
                    if (txtFile.exists()) {
                        etContent.setText(readFromFile(txtFile));
                    } else {
                        etContent.setText("");
                    }
                    break;
                case R.id.rd_tran:
                    File tranFile = new File(getContext().getFilesDir(), catelog.getId() + ".tran");
                    if (tranFile.exists()) {
                        etContent.setText(readFromFile(tranFile));
                    } else {
                        etContent.setText("");
                    }
                    break;
            }
        });

        // Turning lyrics off removes every foreground color span so the last highlight does not
        // linger; turning it on only sets the flag and waits for the next updateLrc call.
        ckbShowLrc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isHighlightLrc = isChecked;
            if (!isHighlightLrc) {
                Editable spannable = etContent.getEditableText();
                ForegroundColorSpan[] foregroundColorSpans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : foregroundColorSpans) {
                    spannable.removeSpan(span);
                }
            }
        });

        // Without an article the options stay disabled; setCatelog enables the ones the article
        // supports.
        if (this.catelog == null) {
            rdTxt.setEnabled(false);
            rdTran.setEnabled(false);
            ckbShowLrc.setEnabled(false);
        }

        return view;
    }

    /**
     * Reads the file through FileDownload, parses it as HTML and strips every URLSpan so links
     * show as plain text; a null read yields the text "no content".
     */
    private Spannable readFromFile(File file) {
        String html = new FileDownload().readTxt(file);
        if (html == null) return new SpannableString("no content");
        Spanned spanned = Html.fromHtml(html);
        Spannable spannable = new SpannableString(spanned);
        URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan url : urlSpans) {
            spannable.removeSpan(url);
        }
        return spannable;
    }

    //只要数据库有，不一定lrc文件存在
    private boolean hasLRC(Catelog catelog) {
        // Returns true only when the article is flagged as having lyrics and the .lrc file is also
        // on disk.
        if (catelog.isHasLRC()) {
            File lrcFile = new File(getContext().getFilesDir(), catelog.getId() + ".lrc");
            return lrcFile.exists();
        }
        return false;
    }

    // 设置当前要显示的标题内容
    public void setCatelog(Catelog catelog) {
        // Touches views, so it needs onCreateView to have run first.
        this.catelog = catelog;
        rdTxt.setEnabled(catelog.isHasTXT());
        rdTran.setEnabled(catelog.isHasTran());
        ckbShowLrc.setEnabled(hasLRC(catelog));
        // If the box was checked, this fires its listener and removes any old highlight;
        // highlighting stays off until the user checks it again.
        ckbShowLrc.setChecked(false);

        // Always shows the .txt version first, without changing which radio button is checked.
        File txtFile = new File(getContext().getFilesDir(), catelog.getId() + ".txt");
        if (txtFile.exists()) {
            etContent.setText(readFromFile(txtFile));
        } else {
            etContent.setText("");
        }

        File lrcFile = new File(getContext().getFilesDir(), catelog.getId() + ".lrc");
        if (lrcFile.exists()) {
            // Loads the timed lines into the shared LrcTools instance that updateLrc queries;
            // because of the unchecking above, the flag set next is false here.
            LrcTools.getInstance().parser(lrcFile);
            isHighlightLrc = ckbShowLrc.isChecked();
        } else {
            isHighlightLrc = false;
        }
    }

    // 处理从播放器传来的 进度，并高亮文字
    public void updateLrc(int progress) {
        // Called with the player's progress; nothing happens unless lyric mode is on.
        if (isHighlightLrc) {
            String curLrc = LrcTools.getInstance().getLrc(progress);
            if (curLrc != null && !"".equals(curLrc)) {
                // The same line as last time returns early, so the span is not rebuilt on every
                // progress tick.
                if (curLrc.equals(lastLrc)) {
                    return;
                }
                // lastLrc is updated before the search, so a line not found in the text is not
                // searched again until the line changes.
                lastLrc = curLrc;
                Log.d(TAG, lastLrc);
                String text = etContent.getText().toString();
                // Only the first occurrence is used, so a sentence repeated in the text is always
                // matched at its earlier place; a line absent from the shown text, e.g. in the
                // translation, leaves it unchanged.
                int start = text.indexOf(lastLrc);
                if (start == -1) return;
                int end = start + lastLrc.length();
                if (end - start > 0) {
                    Editable spannable = etContent.getEditableText();
                    // Previous highlights are removed so only one line is colored at a time.
                    ForegroundColorSpan[] foregroundColorSpans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
                    for (ForegroundColorSpan span : foregroundColorSpans) {
                        spannable.removeSpan(span);
                    }
                    spannable.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.vv_dark_red)),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Puts the cursor right after the highlighted line.
                    etContent.setSelection(end);
                }
            }
        }
    }

    /**
     * 正在缩放，遮罩 fontInc方向
     *
     * @param fontInc 缩放大小
     */
    public void zoom(float fontInc) {
        // Previews the size during a pinch: adds fontInc to the current pixel size, clamps to
        // 20..70 and shows it only in the label; e.g. 65 plus 10 shows "70.0". The text keeps its
        // size until zoomEnd.
        float currText = etContent.getTextSize();
        currText += fontInc;
        if (currText < MIN_TEXT_SIZE) {
            currText = MIN_TEXT_SIZE;
        } else if (currText > MAX_TEXT_SIZE) {
            currText = MAX_TEXT_SIZE;
        }
        tvFontSize.setText(String.format("%.1f", currText));
    }

    /**
     * 开始捏合字体
     */
    public void zoomStart() {
        // Shows the size label for the gesture; zoomEnd hides it again.
        tvFontSize.setVisibility(View.VISIBLE);
    }

    /**
     * 设置字体大小
     *
     * @param fontInc 字体缩放方向
     */
    public void zoomEnd(float fontInc) {
        // Same sum and clamp as zoom, but applies the result to the text; the new size is saved at
        // the next onPause.
        float currText = etContent.getTextSize();
        currText += fontInc;
        if (currText < MIN_TEXT_SIZE) {
            currText = MIN_TEXT_SIZE;
        } else if (currText > MAX_TEXT_SIZE) {
            currText = MAX_TEXT_SIZE;
        }
        etContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, currText);
        tvFontSize.setVisibility(View.GONE);
    }


    public void changeTextSelectable(boolean selectable) {
        // Toggles whether the user can select text, and so whether the dictionary menu can appear.
        etContent.setTextIsSelectable(selectable);
    }
}
