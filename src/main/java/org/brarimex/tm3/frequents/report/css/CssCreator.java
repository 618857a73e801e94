/*
 * Supplies the two stylesheets embedded in the HTML reports, one for extraction and one for
 * population. Each sheet is a text block constant, and each public method wraps its constant in a
 * j2html style tag of type text/css, building a new tag on every call. Both sheets share the base
 * table, header, segment and back-to-top button rules. The population sheet adds colors for
 * populated states and match kinds, plus a status row.
 */
package org.brarimex.tm3.frequents.report.css;

import j2html.TagCreator;
import j2html.tags.specialized.StyleTag;

public class CssCreator {

    /**
     * In a text block the common leading indentation is stripped and trailing spaces are removed,
     * so the \s escapes keep one real space after the table brace and after the collapse
     * declaration. The cb-prefixed classes also fix the cell width at 20%, while the plain
     * extracted and notExtracted classes use !important to override backgrounds set by other class
     * rules.
     */
    private static final String EXTRACTION_CSS = 
    		"""
			body, table {font-family: arial,sans-serif; font-size: 12px; overflow-wrap: anywhere;}
				table {\s
					border-collapse: collapse;\s
					table-layout: auto;
					width: 100%;
				}
				th { border: 2px solid silver; background-color: #6CACE4; color: #071D49; text-align: left;}
				td { border: 2px solid silver; vertical-align: middle; }
				.externaltag { font-weight: bold; color: blue; }
				.filename { font-weight: bold; }
				.cbExtracted { background-color: #D2E7D9; width: 20%}
				.cbNotExtracted { background-color: #FDE79E; width: 20%}
				.extracted { background-color: #D2E7D9 !important }
				.notExtracted { background-color: #FDE79E !important }
				.header-logo { position: relative; width: 10vw!important; border: none; vertical-align: middle;}
				.filestats { border: 2px solid silver; background-color: #6CACE4; color: #071D49; }
				.segment { border: 1px solid silver; background: #FFFFFE; margin:6px 6px; padding: 2px 7px; }
				.tdTitle {border:none; background-color: #145EA8; color: #FFFFFE; }
			#myBtn {
				z-index: 99;
				border: none;
				outline: none;
				background-color: #145EA8;
				color: white;
				cursor: pointer;
				border-radius: 4px;
				box-shadow: 0px 3px 5px rgba(0, 0, 0, 1);
				display: none;
				justify-content: center;
				align-items: center;
				padding: 5px 12px;
				gap: 10px;
				position: fixed;
				width: 96px;
				height: 32px;
				left: 30px;
				bottom: 20px;
			}
			#myBtn:hover {
			  background-color: #071D49;
			}
			""";
    
	/**
	 * The !important rules decide overlaps. .populated.context has higher specificity than
	 * .populated, so a cell carrying both classes takes the context color. .exact, .fuzzy and
	 * .modified have the same specificity as .populated and come after it, so they win over it.
	 * The notPopulated classes lack !important, so any !important background such as .exact
	 * replaces them. The back-to-top button starts hidden by display: none.
	 */
	private static final String POPULATION_CSS = 
			"""
			body, table {font-family: arial,sans-serif; font-size: 12px; overflow-wrap: anywhere;}
				table {\s
					border-collapse: collapse;\s
					table-layout: auto;
					width: 100%;
				}
				th { border: 2px solid silver; background-color: #6CACE4; color: #071D49; text-align: left;}
				td { border: 2px solid silver; vertical-align: middle; }
				.externaltag { font-weight: bold; color: blue; }
				.fileWithError {background-color: #D62027; }
				.filename { font-weight: bold; }
				.filestats { border: 2px solid silver; background-color: #6CACE4; color: #071D49; }
				.cbPopulated { background-color: #D2E7D9; }
				.cbNotPopulatedWithTarget   { background-color: #FDE79E; }
				.cbNotPopulatedWithNoTarget   { background-color: #FBE9EA; }
				.populated { background-color: #D2E7D9 !important }
				.notPopulatedWithTarget { background-color: #FDE79E;  }
				.notPopulatedWithNoTarget { background-color: #FBE9EA;  }
				.populated.context { background-color: rgb(70,240,230) !important }
				.exact { background-color: rgb(150,255,150) !important }
				.fuzzy { background-color: rgb(255,255,150) !important }
				.modified { background-color: rgb(240,160,240) !important }
				.segment { border: 1px solid silver; background: #FFFFFE; margin:6px 6px; padding: 2px 7px; }
				.tdTitle {border:none; background-color: #145EA8; color: #FFFFFE; }
			#myBtn {
				z-index: 99;
				border: none;
				outline: none;
				background-color: #145EA8;
				color: white;
				cursor: pointer;
				border-radius: 4px;
				box-shadow: 0px 3px 5px rgba(0, 0, 0, 1);
				display: none;
				justify-content: center;
				align-items: center;
				padding: 5px 12px;
				gap: 10px;
				position: fixed;
				width: 96px;
				height: 32px;
				left: 30px;
				bottom: 20px;
			}
			#myBtn:hover {
			  background-color: #071D49;
			}
			.statusContainer {
			  display: flex;
			  align-items: center;
			  justify-content: left;
			}
			img {
			  max-width: 100%
			}
			.statusImage {
			  flex-basis: 2%
			}
			.statusText {
			  flex-basis: 100%
			}
			.statusError { background-color: #D62027; }
			.statusSuccess { background-color: #1C8843; }
			""";
   
    public static StyleTag generateCSSExtraction() {
        return TagCreator.style(EXTRACTION_CSS).withType("text/css");
    }

    public static StyleTag generateCSSPopulation() {
        return TagCreator.style(POPULATION_CSS).withType("text/css");
    }
}
