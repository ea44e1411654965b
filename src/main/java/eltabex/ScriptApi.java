package eltabex;

import java.io.File;

import eltabex.mv.ModelView;

/**
 * The API exposed to scripts run by the script host.
 */
public class ScriptApi {
    public EltaBex create(String[] args) {
        // The false flag is passed through to the EltaBex constructor unchanged.
        return new EltaBex(args, false);
    }
    
    public void open(PyroMod domain, String file) {
        OpenModel.openModel(domain, new File(file), false, new OpenModel.Callbacks() {
            // Errors are dropped, and a backup and opening unsupported versions are always
            // accepted, so no prompt is shown to a scripted caller.
            public void setError(Throwable th) {}
            public boolean doBackup() { return true; }
            public boolean confirmOpenUnsupported(int curMajVer) { return true; }
            public void setActiveSnapper(int snapperIdx) {}
            public void setModelViewFilters(ModelView.ModelViewFilterProps fs) {}
            public void setShowBgImagesSelected(boolean show) {}
            public void setSnapToSpacing(double val) {}
        });
    }
}
