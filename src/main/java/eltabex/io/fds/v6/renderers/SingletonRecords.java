package eltabex.io.fds.v6.renderers;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Holds one record per FDS6 group that occurs once per file; renderers fill fields into these
 * shared instances.
 */
public class SingletonRecords {

    // These are the FDS6 records that appear once in a file.
    public final FDSRenderRecord headRec = FDS6Const.newRenderRecord("HEAD");
    public final FDSRenderRecord timeRec = FDS6Const.newRenderRecord("TIME");
    public final FDSRenderRecord initRec = FDS6Const.newRenderRecord("INIT");
    public final FDSRenderRecord dumpRec = FDS6Const.newRenderRecord("DUMP");
    public final FDSRenderRecord miscRec = FDS6Const.newRenderRecord("MISC");
    public final FDSRenderRecord radiRec = FDS6Const.newRenderRecord("RADI");
    public final FDSRenderRecord persRec = FDS6Const.newRenderRecord("PERS");
    public final FDSRenderRecord presRec = FDS6Const.newRenderRecord("PRES");

    // set to all of the recs created for this object
    public final FDSRenderRecord[] allRecs = new FDSRenderRecord[] {headRec, timeRec, initRec, dumpRec, miscRec, radiRec, persRec, presRec};
}
