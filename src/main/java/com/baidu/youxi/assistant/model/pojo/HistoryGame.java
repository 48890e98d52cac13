/*
 * Serializable placeholder for a played-game history record; it declares no fields.
 */
package com.baidu.youxi.assistant.model.pojo;

import java.io.Serializable;

/**
 * 历史游戏实体类
 */
public class HistoryGame implements Serializable{

    private static final long serialVersionUID = -1209315691339636930L;
}
