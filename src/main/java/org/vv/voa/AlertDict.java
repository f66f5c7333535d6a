package org.vv.voa;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.vv.business.DictTools;
import org.vv.business.HttpClient4Tools;
import org.vv.business.MD5Utils;
import org.vv.dao.DBManager;
import org.vv.vo.Dict;

/**
 * Dictionary dialog. A word that is found is kept once among the new words (tb_dict);
 * downloadSound fetches its pronunciation. The dialog is built in show(), not in the
 * constructor, so an instance made on a worker thread can still call downloadSound.
 */
public class AlertDict {
	private Context context;
	private EditText etWord;
	private TextView tvTranslate;
	private Handler handler;

	public AlertDict(Context context) {
		this.context = context;
	}

	public void show() {
		handler = new Handler(Looper.getMainLooper());
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_dict, null, false);
		etWord = (EditText) view.findViewById(R.id.et_word);
		tvTranslate = (TextView) view.findViewById(R.id.tv_translate);
		view.findViewById(R.id.btn_search).setOnClickListener(v -> lookUp());
		new AlertDialog.Builder(context).setTitle(R.string.dict_title).setView(view)
				.setNegativeButton(R.string.dict_close, null).create().show();
	}

	/**
	 * Needs an earlier show(). Fills the word field and looks the text up.
	 */
	public void setWords(String words) {
		etWord.setText(words);
		lookUp();
	}

	private void lookUp() {
		final String word = etWord.getText().toString().trim();
		if (word.length() == 0) {
			return;
		}
		tvTranslate.setText(R.string.dict_searching);
		new Thread(() -> {
			// null when the word is unknown or the dictionary can't be reached.
			final String html = new DictTools().translateEnglishWord(word);
			handler.post(() -> {
				if (html == null) {
					tvTranslate.setText(R.string.dict_not_found);
				} else {
					tvTranslate.setText(Html.fromHtml(html));
				}
			});
			if (html != null && !DBManager.getInstance().isDictExist(word)) {
				DBManager.getInstance().insertDict(new Dict(0, System.currentTimeMillis(), word, html));
			}
		}).start();
	}

	/**
	 * Blocking: downloads the word's pronunciation into files/word_<md5 of word>.mp3, the file
	 * that DictFragment plays. Call it off the UI thread.
	 */
	public void downloadSound(String word) {
		String url;
		try {
			url = "http://translate.google.cn/translate_tts?ie=UTF-8&q=" + URLEncoder.encode(word, "utf-8")
					+ "&tl=en&total=1&idx=0&textlen=" + word.length();
		} catch (UnsupportedEncodingException e) {
			return;
		}
		File destFile = new File(context.getFilesDir(), "word_" + MD5Utils.toMd5(word) + ".mp3");
		HttpClient4Tools httpClient = new HttpClient4Tools();
		httpClient.initHttpClient();
		httpClient.download(url, destFile.getAbsolutePath());
	}
}
