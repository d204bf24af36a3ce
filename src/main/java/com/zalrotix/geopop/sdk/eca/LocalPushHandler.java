/*
 * Receives each notification EcaRuleProcessor stores and every log line it writes.
 */
package com.zalrotix.geopop.sdk.eca;

/**
 *<p/>プッシュ通知のためのインターフェースであり、アプリ側でローカルプッシュを実装する用のインターフェース
 *アプリ側でこのハンドラの提供に失敗した場合、プッシュ通知は発行されない
 */
public interface LocalPushHandler<T> {
    void sendLocalPush(T notification);

    void log(String logString);
}
