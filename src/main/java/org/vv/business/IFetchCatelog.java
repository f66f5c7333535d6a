/*
 * Contract for fetching Catelog entries of a SecondCategory from a URL, with counted progress and
 * cancellation.
 */
package org.vv.business;

import java.util.ArrayList;

import org.vv.vo.Catelog;
import org.vv.vo.SecondCategory;

public interface IFetchCatelog {
    ArrayList<Catelog> fetch(SecondCategory category, String url, ICatelogProgress progress);

    void setCancel(boolean cancel);

    interface ICatelogProgress {
        void updateProcess(int all, int index);
    }
}
