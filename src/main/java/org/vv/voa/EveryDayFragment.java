/*
 * Shows daily sentences kept in a local database, plays each sentence's audio, fetches a new
 * sentence from a web API, and records and replays the user's own voice. Reading all sentences
 * runs on a background thread, and the result goes through the handler, which swaps the contents
 * of list and refreshes the adapter on the handler's thread. A refresh runs getSentence on a new
 * thread: it downloads and parses the JSON, then enqueues the mp3 download, which saves the file,
 * inserts the sentence if it is new and posts the reloaded list. One MediaPlayer serves both
 * sentence rows and the saved recording, and the adapter's current position marks the playing row.
 * record() and stop() create and release the MediaRecorder and keep isRecording and the play
 * button's enabled state in step.
 */
package org.vv.voa;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.vv.business.MD5Utils;
import org.vv.dao.DBManager;
import org.vv.vo.EveryDaySentence;

public class EveryDayFragment extends Fragment{
    private static final String TAG = "EveryDayFragment";
    /**
     * True only between a successful MediaRecorder.start() and the next stop, release or recorder
     * error; while it is true the play button is disabled and ignores taps.
     */
    boolean isRecording=false;
    ImageButton ibPlay;
    Button btnRecord;
    VoiceDialog voiceDialog;
    /**
     * Holds the press time while the record button is held down, then the elapsed milliseconds
     * after release.
     */
    long recordTime;

    ListView lvSentence;
    /**
     * Backing list of the adapter; its contents are replaced only inside the handler callback,
     * never from the loading threads.
     */
    ArrayList<EveryDaySentence> list=new ArrayList<>();

    ImageView ivRefresh;
    ImageView ivLoading;

    MediaRecorder mediaRecorder;


    MediaPlayer mediaPlayer;

    OkHttpClient client;
    EveryDayAdapter adapter;

    /**
     * 录音文件,临时文件
     */
    File recordTmpFile;
    File recordFile;

    /**
     * Message codes for the handler; MSG_LOAD_START is posted by loadData but the callback ignores
     * it.
     */
    private static final int MSG_LOAD_START=0x2110;
    private static final int MSG_LOAD_COMPLETE=0x2111;
    private static final int MSG_LOAD_ERROR=0x2112;
    /**
     * The handler is bound to the looper of the thread that constructs the fragment, so worker
     * threads and network callbacks post messages here instead of touching views.
     */
    Handler handler=new Handler(new MyHandlerCallback());


    /**
     * Does nothing once the fragment is detached, because the custom text view needs an activity
     * context.
     */
    private void showToast(int msg) {
        if (getActivity()==null) {
            return;
        }
        Toast toast=new Toast(getActivity());
        TextView tv=new TextView(getActivity());
        tv.setBackgroundColor(getResources().getColor(R.color.vv_dark_blue));
        int padding=getResources().getDimensionPixelSize(R.dimen.toast_text_padding);
        tv.setPadding(padding, padding, padding, padding);
        tv.setText(msg);
        tv.setTextColor(getResources().getColor(R.color.white));
        toast.setView(tv);
        toast.show();
    }

    class MyHandlerCallback implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_COMPLETE:
                    // The same message code is sent with a list to replace the rows, or empty just
                    // to end the loading animation; only a non-null obj changes the list.
                    AnimationDrawable aniDraw = (AnimationDrawable) ivLoading.getBackground();
                    if (aniDraw != null) {
                        aniDraw.stop();
                    }
                    ivLoading.setVisibility(View.GONE);
                    ivRefresh.setVisibility(View.VISIBLE);
                    if (msg.obj!=null){
                        list.clear();
                        list.addAll((ArrayList<EveryDaySentence>)msg.obj);
                        adapter.notifyDataSetChanged();
                    }

                    break;

                case MSG_LOAD_START:
                    //do nothing
                    break;

                case MSG_LOAD_ERROR:
                    AnimationDrawable aniDraw1 = (AnimationDrawable) ivLoading.getBackground();
                    if (aniDraw1 != null) {
                        aniDraw1.stop();
                    }
                    ivLoading.setVisibility(View.GONE);
                    ivRefresh.setVisibility(View.VISIBLE);
                    showToast(R.string.network_state_inavailable);
                    break;
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One client per fragment, shared by the blocking call in getSentence and the queued
        // download in get.
        client = new OkHttpClient();
    }

    public static EveryDayFragment newInstance() {
        EveryDayFragment fragment = new EveryDayFragment();
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_every_day, container, false);
        mediaPlayer=new MediaPlayer();
        voiceDialog =new VoiceDialog(getActivity(), R.style.theme_voice_dialog);

        ivRefresh =(ImageView)rootView.findViewById(R.id.iv_refresh);
        ivLoading =(ImageView)rootView.findViewById(R.id.iv_loading);

        lvSentence =(ListView)rootView.findViewById(R.id.lv_sentence);
        // The spinner starts before the thread, and the handler's COMPLETE or ERROR message is
        // what stops it and brings the refresh icon back.
        ivRefresh.setOnClickListener(v -> {
            ivLoading.setVisibility(View.VISIBLE);
            ivRefresh.setVisibility(View.GONE);
            AnimationDrawable aniDraw = (AnimationDrawable) ivLoading.getBackground();
            aniDraw.start();

            // getSentence makes a blocking network call, which Android does not allow on the main
            // thread, so it runs on its own thread.
            new Thread(()->getSentence(getActivity().getPackageName())).start();
        });

        // A tap while any audio is playing only stops it and clears the old row's icon; a second
        // tap is needed to play the tapped sentence.
        lvSentence.setOnItemClickListener((adapterView,view,position,id)->{
            EveryDaySentence sentence=list.get(position);
            if (mediaPlayer==null) {
                mediaPlayer=new MediaPlayer();
                mediaPlayer.reset();
                return;
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    // The old row's icon is found through its tag, which getView sets to the
                    // sentence id, so nothing is reset if no row is marked.
                    if (adapter.getId()==-1) {
                        return;
                    }
                    ImageView stateView=(ImageView)lvSentence.findViewWithTag(adapter.getId());
                    if (stateView!=null){
                        stateView.setImageResource(R.drawable.ic_media_route_disabled_holo_light);
                    }
                    return;
                }
                // reset() returns the player to the idle state, the only state in which
                // setDataSource is accepted.
                mediaPlayer.reset();
            }

            // The local file name is the MD5 of the mp3 URL plus ".mp3", the same name getSentence
            // uses when saving; a sentence not yet downloaded is streamed from its URL.
            File mp3File=new File(getActivity().getFilesDir(), MD5Utils.toMd5(sentence.getMp3Url())+".mp3");
            String filename=mp3File.getAbsolutePath();
            if (!mp3File.exists()) {//no local storage
                 filename=sentence.getMp3Url();
            }

            // Only a prepared sentence is started and marked as playing.
            try {
                mediaPlayer.setDataSource(filename);
                mediaPlayer.prepare();
                mediaPlayer.start();
                adapter.setCurrent(position);
                adapter.notifyDataSetChanged();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        mediaPlayer.setOnCompletionListener(mp-> {
            // One listener for both players' ends: the recording's play button and the sentence row.
            ibPlay.setImageResource(R.drawable.ic_media_play);
            if (list!=null&&list.size()>0) {
                // The id has to be read before setCurrent(-1), because getId looks it up from the
                // current position.
                int id=adapter.getId();
                adapter.setCurrent(-1);
                if (id==-1) {
                    return;
                }
                ImageView stateView=(ImageView)lvSentence.findViewWithTag(id);
                if (stateView!=null){
                    stateView.setImageResource(R.drawable.ic_media_route_disabled_holo_light);
                }
                return;
            }
        });

        // Returning true consumes the long press, so the row's normal click is not delivered as
        // well.
        lvSentence.setOnItemLongClickListener((adapterView,view,position,id)->{
            EveryDaySentence sentence=list.get(position);
            AlertDialog dialog=new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_remove_title)
                    .setPositiveButton(getActivity().getString(R.string.alert_remove_ok), (dialogInterface, which)-> {
                            DBManager.getInstance().removeSentence(sentence.getId());
                            // After a delete the whole list is read again through loadData rather
                            // than removing the row in place.
                            loadData();
                    })
                    .setNegativeButton(getActivity().getString(R.string.alert_remove_cancel), (dialogInterface, which) -> {
                        //do nothing
                    })
                    .create();
            dialog.show();
            return true;
        });

        ibPlay=(ImageButton) rootView.findViewById(R.id.ib_play);
        btnRecord=(Button) rootView.findViewById(R.id.btnRecord);
        // Press-and-hold recording: ACTION_DOWN starts a take and ACTION_UP ends it; returning
        // true consumes the whole gesture.
        btnRecord.setOnTouchListener((v,event)->{
            int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    record();
                    //start or stop to recording
                    btnRecord.setText(getString(R.string.btn_record_1));
                    voiceDialog.show();
                    recordTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    stop();
                    btnRecord.setText(getString(R.string.btn_record_0));
                    voiceDialog.hide();
                    recordTime = System.currentTimeMillis() - recordTime;
                    // A take under one second is dropped: for example, a press from t to t+600 ms
                    // gives 600 < 1000, so only the toast shows and record.amr keeps the previous
                    // take.
                    if (recordTime < 1000) {
                        showToast(R.string.record_too_short);
                        break;
                    }

                    try {
                        // Only a take that passed the length check is copied from the temporary
                        // file to the file the play button uses.
                        copyFile(recordTmpFile,recordFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            return true;
        });
        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored during recording, so the recorder and player never run
                // together.
                if(isRecording){return;}//播放录音文件
                if(recordFile==null||!recordFile.exists()){
                    showToast(R.string.no_record_file);
                }else{
                    if(mediaPlayer.isPlaying()){
                        ibPlay.setImageResource(R.drawable.ic_media_play);
                        // A tap while playing only stops it.
                        stop();
                        return;
                    }else{
                        ibPlay.setImageResource(R.drawable.ic_media_stop);
                    }
                    // The player may still hold a sentence, so it is reset to idle before the
                    // recording is set as its data source.
                    mediaPlayer.reset();
                    try {
                        Log.d("",recordFile.getAbsolutePath());
                        mediaPlayer.setDataSource(recordFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Toggles recording on each click and switches the button's label and background between
        // the two states.
        btnRecord.setOnClickListener(v->{
            if(isRecording){
                stop();
                btnRecord.setText(R.string.btn_record_0);
                btnRecord.setBackgroundResource(R.drawable.btn_bg_green);
            }else{
                record();
                btnRecord.setText(R.string.btn_record_1);
                btnRecord.setBackgroundResource(R.drawable.btn_bg_red);
            }


        });

        // Both files live in the app's internal files directory: the recorder writes tmp.amr, and
        // record.amr is the kept copy that the play button plays.
        recordTmpFile=new File(getActivity().getFilesDir(), "tmp.amr");
        recordFile=new File(getActivity().getFilesDir(), "record.amr");
        mediaRecorder=new MediaRecorder();

        adapter=new EveryDayAdapter();
        lvSentence.setAdapter(adapter);

        // The first fill of the list comes from the database only; the network is used only after
        // a refresh tap.
        loadData();

        return rootView;
    }
    /**
     * 停止录音和播放录音文件
     */
    private void stop(){
        // Resetting the player also clears the adapter's marked row, so no row stays highlighted
        // after playback stops.
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.reset();
            adapter.setCurrent(-1);
            adapter.notifyDataSetChanged();
        }
        if(isRecording){
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured,
                // as happens after a very short press. The recorder is still released and the
                // state reset below.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("", "mediaRecorder stop()");
            }
            // The recorder is released and set to null after each take, so the next record() gets
            // a fresh instance from settings().
            mediaRecorder.release();
            mediaRecorder=null;
            ibPlay.setEnabled(true);
            isRecording=false;
        }
    }

    /**
     * 开始录音
     */
    private void record(){
        // Playback of a sentence or recording is stopped first and its row mark cleared before the
        // microphone is taken.
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            ibPlay.setImageResource(R.drawable.ic_media_play);
            adapter.setCurrent(-1);
            adapter.notifyDataSetChanged();
        }
        // A take still running is ended first, so record() can be called again without stopping.
        if(isRecording){
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("", "mediaRecorder stop()");
            }
            mediaRecorder.release();
            mediaRecorder=null;
            ibPlay.setEnabled(true);
            isRecording=false;
        }
        // settings() must run before prepare(). MediaRecorder needs the source, the output format,
        // the encoder and the output file set, in that order, before prepare().
        // A recorder that fails to prepare is not started and goes back to idle for the next press.
        settings();
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            ibPlay.setEnabled(false);
            // isRecording is set only after start() succeeds, so a failed prepare leaves the play
            // button enabled.
            isRecording=true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaRecorder.reset();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.reset();
        }
    }

    /**
     * 录音机的设置
     */
    private void settings(){
        // Recreates the recorder when stop(), record() or the error listener has released it and
        // set it to null.
        if(mediaRecorder==null){mediaRecorder=new MediaRecorder();}
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//设置麦克风
        /* 设置输出格式和音频编码 */
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(recordTmpFile.getAbsolutePath());
        // On a recorder error the instance is released and set to null, and the recording state is
        // cleared, so the next press builds a new recorder.
        mediaRecorder.setOnErrorListener((mr,what,extra)->{
            mr.release();
            mediaRecorder=null;
            isRecording=false;
            ibPlay.setEnabled(true);
            Toast.makeText(getActivity(), getString(R.string.record_error),Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * 在子线程中从数据库加载全部句子
     */
    private void loadData(){
        // The list held in the thread is a new local list; only the handler copies it into the
        // field.
        handler.sendEmptyMessage(MSG_LOAD_START);
        new Thread(()-> {
                            ArrayList<EveryDaySentence> list= DBManager.getInstance().getAllEveryDaySentence();
                            Message msg=handler.obtainMessage(MSG_LOAD_COMPLETE);
                            msg.obj=list;
                            handler.sendMessage(msg);
        }).start();
    }
    @Override
    public void onPause() {
        // Any take or playback is ended when the fragment leaves the foreground, and the button
        // and dialog go back to their idle look.
        stop();
        btnRecord.setText(R.string.btn_record_0);
        voiceDialog.hide();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Both objects hold native media resources, which are freed here when the fragment is
        // destroyed.
        if (mediaPlayer!=null) {
            mediaPlayer.release();
        }
        if (mediaRecorder!=null) {
            mediaRecorder.release();
            mediaRecorder=null;
        }

        super.onDestroy();
    }

    /**
     * Binds list rows and remembers which position is playing, so only that row shows the active
     * icon.
     */
    class EveryDayAdapter extends BaseAdapter{
        /**
         * A list position, not a sentence id; -1 means nothing is playing.
         */
        private int currentPosition=-1;

        public EveryDayAdapter() {

        }

        LayoutInflater inflater=LayoutInflater.from(getActivity());

        public void setCurrent(int current) {this.currentPosition = current;}
        /**
         * Returns the id of the playing sentence, or -1 when none is playing. The id matches the
         * tag put on that row's state icon. A position past the end, left after rows were deleted,
         * counts as none.
         */
        public int getId() {
            if (currentPosition<0||currentPosition>=list.size()) {
                return -1;
            }
            return list.get(currentPosition).getId();
        }
        @Override
        public int getCount() {
            return list.size();
        }
        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position; sentence ids reach the click handlers through the
            // icon tag instead.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EveryDaySentence sentence=list.get(position);
            ViewHolder holder=null;
            // Recycled rows reuse the holder stored as their tag, so the child views are looked up
            // only once per inflated row.
            if (convertView==null) {
                holder=new ViewHolder();
                convertView=inflater.inflate(R.layout.sentence_list_item, null, false);
                holder.tvPubDate=(TextView)convertView.findViewById(R.id.tv_pub_date);
                holder.ivState=(ImageView)convertView.findViewById(R.id.iv_state);
                holder.llSentence=(LinearLayout)convertView.findViewById(R.id.ll_sentence);
                holder.tvEn=(TextView) convertView.findViewById(R.id.tv_en);
                holder.tvCh=(TextView) convertView.findViewById(R.id.tv_ch);
                convertView.setTag(holder);
            } else{
                holder=(ViewHolder)convertView.getTag();
            }
            // The tag is set again on every bind, so a recycled row always carries the id of the
            // sentence it now shows; the click and completion handlers find it by this tag.
            holder.ivState.setTag(sentence.getId());
            holder.tvPubDate.setText(sentence.getPubDate());
            holder.tvCh.setText(sentence.getCh());
            holder.tvEn.setText(sentence.getEn());
            // A position compare: after a reload that shifts rows, a different row can take the
            // active icon.
            if (currentPosition==position) {
                holder.ivState.setImageResource(R.drawable.ic_media_route_on_holo_light);
            } else{
                holder.ivState.setImageResource(R.drawable.ic_media_route_disabled_holo_light);
            }
            return convertView;
        }
    }
    static class ViewHolder{
        TextView tvPubDate;
        ImageView ivState;
        LinearLayout llSentence;
        TextView tvEn;
        TextView tvCh;
    }

    /**
     * 把Audio录音文件进行复制
     * @param srcFile
     * @param destFile
     * @throws IOException
     */
    public static void copyFile(File srcFile,File destFile) throws IOException{
        // The destination is truncated and rewritten. If the source is missing, the
        // FileInputStream throws before the output stream opens, so the destination is left
        // unchanged.
        BufferedInputStream bis=null;
        BufferedOutputStream bos=null;
        try {
            bis=new BufferedInputStream(new FileInputStream(srcFile));
            bos=new BufferedOutputStream(new FileOutputStream(destFile));
            // Copies in 8 KB chunks: a 20 KB file typically takes reads of 8192, 8192 and 4096
            // bytes before read returns -1.
            byte[] buf=new byte[8*1024];
            int len=0;
            while((len=bis.read(buf))!=-1){
                bos.write(buf,0,len);
            }
            bos.flush();
        } finally {
            if(bis!=null){
                bis.close();
            }
            if(bos!=null){
                bos.close();
            }
        }
    }



    public void getSentence(String packageName){
        String url="http://open.iciba.com/dsapi/";
        Request request=new Request.Builder()
                .url(url)
                .get()
                .build();
        String response=null;
        try {
            // execute() blocks until the whole body is read as a string; an IOException leaves
            // response null, which is then reported as a load error.
            response=client.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response==null) {
            handler.sendEmptyMessage(MSG_LOAD_ERROR);
            return;
        }
        /*
         * 解析返回的JSON：tts、content、note、dateline
         */
        final EveryDaySentence sentence = new EveryDaySentence();
        try {
            JSONObject json=new JSONObject(response);
            String mp3Url=json.getString("tts");
            String enSentence=json.getString("content");
            String chSentence=json.getString("note");
            String pubDate=json.getString("dateline");
            sentence.setPubDate(pubDate);
            sentence.setEn(enSentence);
            sentence.setCh(chSentence);
            sentence.setMp3Url(mp3Url);
        } catch (JSONException e) {
            handler.sendEmptyMessage(MSG_LOAD_ERROR);
            return;
        }


        // The same MD5 name is used by the item click to find the saved file.
        String mp3Name= MD5Utils.toMd5(sentence.getMp3Url());
        get(sentence.getMp3Url(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(MSG_LOAD_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response){
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    if (is!=null) {
                        Log.d(TAG, "onResponse: 不为空");
                        // An existing file with the same name is overwritten, so fetching the same
                        // sentence again replaces its audio.
                        File file = new File(getActivity().getFilesDir(), mp3Name+".mp3");
                        fos = new FileOutputStream(file);
                        byte[] buff = new byte[1024];
                        int length = 0;
                        while ( (length=is.read(buff)) != -1) {
                            fos.write(buff, 0, length);
                        }

                    }
                    fos.flush();
                    // A sentence is treated as a duplicate when both its publish date and its mp3
                    // URL match a stored row; only a new one is inserted and the full list posted.
                    if (!DBManager.getInstance().isSentenceExist(sentence.getPubDate(),sentence.getMp3Url())) {
                        DBManager.getInstance().insertSentence(sentence);
                        ArrayList<EveryDaySentence> list = DBManager.getInstance().getAllEveryDaySentence();
                        Message msg=handler.obtainMessage(MSG_LOAD_COMPLETE);
                        msg.obj=list;
                        handler.sendMessage(msg);
                    }
                    // This empty COMPLETE message has no obj, so it only ends the loading
                    // animation; the rows change only through the message above.
                    handler.sendEmptyMessage(MSG_LOAD_COMPLETE);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    handler.sendEmptyMessage(MSG_LOAD_ERROR);
                }finally {
                    if (is!=null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos!=null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a GET request, the builder's default method, and enqueues it; it returns at once and
     * the result arrives only through the callback.
     */
    public void get(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(callback);
    }
}
