package cn.lorvezo.dingbox.adapter;
