/*
 * Command-line entry point. Every argument except the last is loaded as a range, in order, and the
 * merged package is saved to the last argument.
 */
package com.seltario.merge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * Example: merges .docx files into one.
 * Arguments: in1.docx in2.docx ... out.docx
 */
public class MergeExample {

	public static void main(String[] args) throws Exception {
		// At least one input and one output are needed. With exactly two arguments, the single
		// input is rebuilt into the output.
		if (args.length < 2) {
			System.err.println("usage: MergeExample in1.docx [in2.docx ...] out.docx");
			System.exit(2);
		}
		List<BlockRange> ranges = new ArrayList<BlockRange>();
		for (int i = 0; i < args.length - 1; i++) {
			ranges.add(new BlockRange(WordprocessingMLPackage.load(new File(args[i]))));
		}
		new DocumentBuilder().buildOpenDocument(ranges).save(new File(args[args.length - 1]));
		System.out.println("merged " + ranges.size() + " documents into " + args[args.length - 1]);
	}
}
