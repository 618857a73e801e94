/*
 * Declares an aligner that is set up with init info and a paragraph queue, aligns, reports whether
 * it uses a skeleton, and writes output.
 */
package org.brarimex.foundation3.xliff.filters;

import java.io.File;

import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public interface XliffAligner {

    void align() throws Exception;

    void initializeAligner(XliffAlignerInitializeInfo initInfo, NotificationBlockingQueue<XliffParagraph> translationQueue);

    boolean initializeWithSkeleton();

    void writeAlignedDocument(File skeletonFile);

}
