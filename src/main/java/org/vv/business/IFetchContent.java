/*
 * Contract for fetching one Catelog's content, delivered piece by piece through IContentProgress:
 * sound and LRC URLs, text, translation, or an error.
 */
package org.vv.business;

import org.vv.vo.Catelog;

public interface IFetchContent {
    void fetch(Catelog catelog, IContentProgress progress);

    void setCancel(boolean cancel);

    interface IContentProgress {
        void getSoundUrl(String url);

        void getLRCUrl(String url);

        void getTXT(String text);

        void getTran(String monoTran);

        void error();
    }
}
