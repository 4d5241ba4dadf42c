package com.miretra.myevents;

import com.miretra.services.FQCheckinPost;

/**
 * The check-in posting service, started by Checkin as PACKAGE_NAME + ".CheckinPostService".
 */
public class CheckinPostService extends FQCheckinPost {
}
