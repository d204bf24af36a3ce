package com.zalrotix.geopop.sdk.model.target;

/**
 * 各トリガーの共通クラス
 */
public abstract class Trigger {
}
