package com.sellalix.soptohttp;

import android.support.annotation.Keep;

/**
 * The engine config SCClient.init hands to ScInit. No caller reads a member of it.
 */
@Keep
public class SopConfig {
}
