/*
 * Turns a timed lyric file into an array of lines and answers which line's text is current at a
 * playback time. parser reads the whole file as UTF-8, takes each [mm:ss.xx] tag with its text,
 * and replaces the shared lrcLines array. getLrc binary-searches that array and caches the found
 * line's time span, so calls that land inside the span skip the search. All state lives in the one
 * shared instance, so parser must run before getLrc is asked about any time past 0.
 */
package org.vv.lrc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcTools {
    private static final String TAG = "LrcTools";
    private static LrcTools instance;
    /**
     * Lines are kept in file order, and the search assumes their times ascend.
     */
    LrcLine[] lrcLines;
    int previousTime = 0;//当前歌词行的开始时间
    int nextTime = 0;//下一歌词行的开始时间
    /**
     * End of the last line's span, so any time after the final tag keeps that line cached.
     */
    int maxTime = Integer.MAX_VALUE;
    String currentLrc = "";//根据  index  设置


    private LrcTools() {
    }

    public static LrcTools getInstance() {
        if (instance == null) {
            instance = new LrcTools();
        }
        return instance;
    }

    /**
     * 获取歌词内容
     *
     * @param time 当前已播放时间戳
     * @return 获取的歌词字符串
     */
    public String getLrc(int time) {
        // The cached span includes both ends, so a time equal to nextTime still returns the cached
        // line; only a time outside the span starts a new search.
        if (time < previousTime || time > nextTime) {//不再同一行
            int index = dichotomySearch(lrcLines, time, 0, lrcLines.length - 1);
            if (index >= 0 && index < lrcLines.length) {
                previousTime = lrcLines[index].getMillisecond();
                if (index < lrcLines.length - 1) {
                    nextTime = lrcLines[index + 1].getMillisecond();
                } else {
                    nextTime = maxTime;
                }
                currentLrc = lrcLines[index].getLrc();
            } else {
                // A time before the first tag, or a file with no tags, gives -1 and so null, and
                // the cache is left unchanged.
                return null;
            }
        }

        return currentLrc;
    }


    /**
     * 读取文本
     *
     * @param lrc
     * @return 文档全部格式化内容
     */
    private String read(File lrc) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(lrc), "utf-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                // Line ends are kept so that the (.*) group in parser stops at the end of each
                // tag's line. On a read failure, the text read so far is returned, possibly empty,
                // and that parses to zero lines.
                sb.append(System.getProperty("line.separator"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return sb.toString();
    }

    /**
     * 解析
     *
     * @param lrcFile
     */
    public void parser(File lrcFile) {
        String lrc = read(lrcFile);
        // A new file starts again from the empty 0..0 span, so no line of the previous file is
        // returned.
        previousTime = nextTime = 0;
        currentLrc = "";
        List<LrcLine> lstLrc = new ArrayList<>();

        // Minutes and seconds are two digits each, followed by two digits of hundredths; text
        // without such a tag yields no line.
        Pattern pattern = Pattern.compile("\\[([0-9]{2}):([0-9]{2})\\.([0-9]{2})\\](.*)");
        Matcher matcher = pattern.matcher(lrc);

        while (matcher.find()) {
            String min = matcher.group(1);
            String sec = matcher.group(2);
            String mill = matcher.group(3);
            String lrcRow = matcher.group(4);
            // For example, [01:02.50] gives 1*60000 + 2*1000 + 50*10 = 62500. The two-digit
            // fraction is in hundredths of a second.
            int millisecond = Integer.parseInt(min) * 60 * 1000 + Integer.parseInt(sec) * 1000 + Integer.parseInt(mill) * 10;
            lstLrc.add(new LrcLine(millisecond, lrcRow));
        }
        lrcLines = new LrcLine[lstLrc.size()];
        for (int i = 0; i < lrcLines.length; i++) {
            lrcLines[i] = lstLrc.get(i);
        }


    }


    /**
     * 采用二分法查找：查找时间戳内是否有歌词
     *
     * @param lrcLines
     * @param time
     * @param ps
     * @param pe
     * @return 返回播放时间所在歌词行的下标，未找到返回-1；适用于升序数列
     */
    private int dichotomySearch(LrcLine[] lrcLines, int time, int ps, int pe) {
        if (lrcLines == null || lrcLines.length == 0) {
            return -1;
        }
        if (!(ps <= pe && ps <= lrcLines.length - 1 && pe <= lrcLines.length - 1 && ps >= 0 && pe >= 0)) {
            System.out.println("error arguments!");
            return -1;
        }

        // A time before the first line of the range means no line in it has started yet.
        if (time < lrcLines[ps].getMillisecond())//时间不在这个区间
        {
            return -1;
        } else if (ps > pe) {
            return -1;
        }

        // Looks for pm with line[pm] <= time < line[pm+1]. With lines at 0, 5000 and 9000 and a
        // time of 6000, pm is 1 at once. A time of 10000 recurses right into range 2..2, where
        // pm+1 is past the end, so the last line, 2, is returned.
        int pm = (ps + pe) / 2, pmn = pm + 1;
        if (pmn >= lrcLines.length) {
            return pm;
        }

        if (time >= lrcLines[pm].getMillisecond() && time < lrcLines[pmn].getMillisecond()) {
            return pm;
        } else if (time < lrcLines[pm].getMillisecond()) {
            return dichotomySearch(lrcLines, time, ps, pm - 1);
        } else {
            return dichotomySearch(lrcLines, time, pmn, pe);
        }
    }
}
