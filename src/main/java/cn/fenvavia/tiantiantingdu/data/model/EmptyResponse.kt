package cn.fenvavia.tiantiantingdu.data.model

/** Generic empty-object response. */
class EmptyResponse
