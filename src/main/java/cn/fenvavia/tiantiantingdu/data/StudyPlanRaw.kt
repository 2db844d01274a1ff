package cn.fenvavia.tiantiantingdu.data

/**
 * The `study_plan` object of a study-book answer. No screen reads its fields yet, so it holds none.
 */
class StudyPlanRaw
