// Stand-in for the Firebase JobDispatcher library (not served by any reachable registry):
// JobParameters, the description of the job that JobService hands to onStartJob. The app reads
// nothing from it.
package com.firebase.jobdispatcher;

public class JobParameters {

    JobParameters() {
    }
}
