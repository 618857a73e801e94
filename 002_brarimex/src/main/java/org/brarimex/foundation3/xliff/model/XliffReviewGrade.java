package org.brarimex.foundation3.xliff.model;

public class XliffReviewGrade { }
