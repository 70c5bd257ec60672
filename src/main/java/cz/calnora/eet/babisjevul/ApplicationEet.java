/*
 * On startup, after the multidex base setup, the application initializes SumUpState with itself.
 */
package cz.calnora.eet.babisjevul;

import android.support.multidex.MultiDexApplication;

import com.sumup.merchant.api.SumUpState;

public class ApplicationEet extends MultiDexApplication
{
    @Override
    public void onCreate() {
        super.onCreate();
        SumUpState.init(this);
    }
}
