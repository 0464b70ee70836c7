package com.syroto.utils;

/*
 * 本產品的一些參數配置
 */
public class Config {
}
