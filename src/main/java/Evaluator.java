import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Static evaluation of a ChessBoard held as a 12x12 array whose playing area is rows and columns 2
 * to 9. The board, search settings, pawn cache, histogram and lazy cut state are all static, so
 * every instance shares them and calls to evaluate must not overlap.
 */
public final class Evaluator {

	/** Current board position to evalutate. */
	private static ChessBoard board;

	/** The search this evaluator serves, set by init. */
	private static ChessSearch search;

	/** Structural pawn features and configuration by board columns. */
	public static PawnStructure columnStates = new PawnStructure();

	/**
	 * Per-instance flag, while the loaded values go into static ChessSearch fields.
	 */
	private boolean weightsLoaded;

	/** Centralization values, used for king placement and for control of the central squares. */
	public static final int[][] bonusTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, -1, -1, 0, 0, 0, 0, -1, -1, 0, 0},
			{0, 0, -1, 1, 1, 1, 1, 1, 1, -1, 0, 0}, {0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0},
			{0, 0, 0, 2, 3, 4, 4, 3, 2, 0, 0, 0}, {0, 0, 0, 2, 3, 4, 4, 3, 2, 0, 0, 0},
			{0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0}, {0, 0, -1, 1, 1, 1, 1, 1, 1, -1, 0, 0},
			{0, 0, -1, -1, 0, 0, 0, 0, -1, -1, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

	/** Knight placement values. */
	public static final int[][] knightTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, -5, -4, -3, -3, -3, -3, -4, -5, 0, 0},
			{0, 0, -4, -2, 0, 0, 0, 0, -2, -4, 0, 0}, {0, 0, -4, -1, 2, 2, 2, 2, 1, -4, 0, 0},
			{0, 0, -3, 2, 3, 4, 4, 4, 2, -2, 0, 0}, {0, 0, -3, 2, 3, 4, 4, 3, 2, 0, 0, 0},
			{0, 0, -3, 1, 2, 3, 3, 2, 1, 0, 0, 0}, {0, 0, -4, 1, 1, 1, 1, 1, 1, -1, 0, 0},
			{0, 0, -5, -1, 0, 0, 0, 0, -1, -1, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

	/** Bishop placement values. */
	public static final int[][] bishopTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 1, -1, -3, -2, -2, -3, -1, 1, 0, 0},
			{0, 0, -1, 4, 1, 1, 1, 1, 4, -1, 0, 0}, {0, 0, -2, 1, 1, 1, 1, 2, 1, -2, 0, 0},
			{0, 0, -1, 1, 2, 2, 2, 1, 1, 1, 0, 0}, {0, 0, -2, 2, 2, 2, 2, 2, 2, -2, 0, 0},
			{0, 0, -2, 1, 2, 1, 1, 2, 0, -2, 0, 0}, {0, 0, -1, 1, 0, 0, 0, 0, 2, -1, 0, 0},
			{0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

	/** Row offsets of the squares around the white king that are checked for enemy attacks. */
	private static final int[] whiteZoneRowSteps = {2, 2, 2, 1, 1, 1, 0, 0, -1, -1, -1};

	/** Column offsets of the squares around the white king that are checked for enemy attacks. */
	private static final int[] whiteZoneColSteps = {1, 0, -1, 1, 0, -1, 1, -1, 1, 0, -1};

	/** Row offsets of the squares around the black king that are checked for enemy attacks. */
	private static final int[] blackZoneRowSteps = {-2, -2, -2, 1, 1, 1, 0, 0, -1, -1, -1};

	/** Column offsets of the squares around the black king that are checked for enemy attacks. */
	private static final int[] blackZoneColSteps = {1, 0, -1, 1, 0, -1, 1, -1, 1, 0, -1};

	/** Column offsets used instead when the king stands on column 9. */
	private static final int[] edgeColStepsRight = {-2, 0, -1, 1, 0, -1, 1, -1, 1, 0, -1};

	/** Column offsets used instead when the king stands on column 2. */
	private static final int[] edgeColStepsLeft = {1, 0, 2, 1, 0, -1, 1, -1, 1, 0, -1};

	/** Scaled bishop placement values for white. */
	private static float[][] whiteBishopValues = new float[10][10];

	/** Scaled bishop placement values for black. */
	private static float[][] blackBishopValues = new float[10][10];

	/** Scaled knight placement values for white. */
	private static float[][] whiteKnightValues = new float[10][10];

	/** Scaled knight placement values for black. */
	private static float[][] blackKnightValues = new float[10][10];

	/** Weights for control of the central squares. */
	private static float[][] centerValue = new float[10][10];

	/** Histogram of the difference between the quick estimate and the full evaluation. */
	public static Histogram scoreDistribution;

	/** Confidence for lazy cutoffs; decays while predictions hold and resets to one when one fails. */
	private static float cutoffConfidence = 0f;

	/** Decay applied to the lazy cutoff confidence after a confirmed prediction. */
	private static float decayRate = 0.999f;

	/** Set to 1 when the side to move attacks an enemy piece, otherwise 0 after an evaluation. */
	public static int enemyAttacked = -1;

	/**
	 * Initialize and expose board evaluation resources and tables.
	 */
	public Evaluator() {
		weightsLoaded = false;
		// Only the interior, rows and columns 2 to 9, is filled. The two-cell frame of the 12x12
		// tables keeps lookups at offsets up to 2 inside the arrays. The black tables mirror rows
		// with 11 - row, so row 2 maps to row 9. Example: bishopTable[3][3] = 4 gives 0.4.
		for (int row = 2; row < 10; row++) {
			for (int col = 2; col < 10; col++) {
				whiteBishopValues[row][col] = bishopTable[row][col] * 0.1f;
				blackBishopValues[row][col] = bishopTable[11 - row][col] * 0.1f;
				whiteKnightValues[row][col] = knightTable[row][col] * 0.08f;
				blackKnightValues[row][col] = knightTable[11 - row][col] * 0.08f;
				// Only rows and columns 4 to 7 get a centre weight; bonusTable[5][5] = 4 gives
				// 0.125.
				centerValue[row][col] = (row >= 4 && row < 8 && col >= 4 && col < 8)
						? bonusTable[row][col] / 32f
						: 0;
			}
		}
		// 30 bins from -3 to 3.
		scoreDistribution = new Histogram(-3.0F, 3.0F, 30);
	}

	/**
	 * Sets board and search, and loads the evaluation weights once.
	 * 
	 * @param gameBoard Current board state and position to set.
	 * @param gameSearch Search status and parameters to set.
	 */
	public final void init(ChessBoard gameBoard, ChessSearch gameSearch) {
		board = gameBoard;
		search = gameSearch;
		// Loading runs once per instance and only when ChessSearch.weightsIndex is not negative. A
		// missing file, a bad line or fewer than three values still marks the weights as loaded
		// and leaves the ChessSearch margins as they are. The loop stops after five values, of
		// which the first three are applied.
		if (!weightsLoaded) {
			int id = ChessSearch.weightsIndex;
			float[] ws = new float[5];
			if (id >= 0) {
				int p = 0;
				String path;
				try {
					path = "./weights" + id + ".ini";
					FileReader inFile = new FileReader(path);
					BufferedReader inStream = new BufferedReader(inFile);
					String line;
					boolean failed = false;
					while ((line = inStream.readLine()) != null) {
						try {
							ws[p++] = Float.parseFloat(line);
						} catch (Exception e) {
							System.out.println("Failed to load weights!");
							failed = true;
							break;
						}
						if (p < 5) continue;
						break;
					}
					inStream.close();
					/* A file with fewer than three values applies none of them. */
					if (!failed && p >= 3) {
						System.out
								.println("Evaluation weigths loaded successfully from " + path + ".");
						ChessSearch.marginB = ws[0];
						ChessSearch.marginA = ws[1];
						ChessSearch.marginC = ws[2];
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			weightsLoaded = true;
		}
	}

	/**
	 * Sets a new or updated game board to be evaluated.
	 * 
	 * @param b Current board state and position to set.
	 */
	public final void setBoard(ChessBoard b) {
		board = b;
	}

	/**
	 * Checks whether the two kings stand in direct opposition.
	 * 
	 * @return -1 with white to move, 1 with black to move when in opposition, otherwise 0.
	 */
	private static final int oppositionResult() {
		// Kings two apart on one file or rank. The result is -1 when white is to move in that
		// spot.
		if ((Math.abs(board.whiteKingRow - board.blackKingRow) == 2
				&& board.whiteKingCol == board.blackKingCol)
				|| (board.whiteKingRow == board.blackKingRow
						&& Math.abs(board.whiteKingCol - board.blackKingCol) == 2)) {
			if (board.whiteToMove) return -1;
			return 1;
		}
		return 0;
	}

	/**
	 * Checks whether the enemy king stands inside the square of the pawn on the given square.
	 *
	 * @param row Board row of checked peice.
	 * @param col Board column of checked peice.
	 * @return True when the enemy king can catch the pawn.
	 */
	private static final boolean isCatchable(int row, int col) {
		// Rule of the square for a pawn coded 2, which needs 9 - row more steps. The black king
		// catches it when it is within that many columns and not behind the pawn; with black to
		// move it gets one extra step. Example: a pawn on row 6 with white to move is caught by a
		// king within 3 columns on row 6 or higher.
		if (board.board[row][col] == 2) {
			int steps = 9 - row;
			if (board.whiteToMove) {
				if (Math.abs(board.blackKingCol - col) <= steps && board.blackKingRow >= row) {
					return true;
				}
			} else {
				if (Math.abs(board.blackKingCol - col) <= steps + 1
						&& board.blackKingRow >= row - 1) {
					return true;
				}
			}
			return false;
		}
		// The other pawn needs row - 2 steps, with the roles of the kings mirrored.
		int steps = row - 2;
		if (!board.whiteToMove) {
			if (Math.abs(board.whiteKingCol - col) <= steps && board.whiteKingRow <= row) {
				return true;
			}
		} else {
			if (Math.abs(board.whiteKingCol - col) <= steps + 1 && board.whiteKingRow - 1 <= row) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Caps the given value at one.
	 * 
	 * @param v Value to limit or cap.
	 * @param type Unused.
	 * @return Capped lower or unchanged number.
	 */
	private static final int clampToOne(int v, int type) {
		// Used to turn pawn counts into 0 or 1.
		if (v > 1) return 1;
		return v;
	}

	/**
	 * Records whether the side to move can attack an enemy piece, and counts pieces of the side to
	 * move that are attacked more often than defended.
	 * 
	 * @param row Row to scan for.
	 * @param col Column to compute.
	 * @param side True for a white piece, false for a black one.
	 */
	private static final void tallyPiece(int row, int col, boolean side) {
		// Enemy pieces only decide enemyAttacked: the first one the side to move attacks sets it to
		// 1, and later calls return at once. A piece of the side to move with more attackers than
		// defenders adds 1 to exchangeCount and the surplus to exchangeValue. evaluate resets
		// these before the scan.
		if (board.whiteToMove != side) {
			if (enemyAttacked > 0) return;
			if (side) {
				if (board.blackAttacks[row][col] > 0) enemyAttacked = 1;
			} else {
				if (board.whiteAttacks[row][col] > 0) enemyAttacked = 1;
			}
			return;
		}
		if (side && board.blackAttacks[row][col] > board.whiteAttacks[row][col]) {
			exchangeCount++;
			exchangeValue += board.blackAttacks[row][col] - board.whiteAttacks[row][col];
			return;
		}
		if (!side && board.whiteAttacks[row][col] > board.blackAttacks[row][col]) {
			exchangeCount++;
			exchangeValue += board.whiteAttacks[row][col] - board.blackAttacks[row][col];
		}
	}

	/**
	 * Checks whether a bishop on a rook file is trapped by an enemy pawn.
	 *
	 * @param row Row on the board between 2 and 9.
	 * @param col Column on the board, 2 or 9.
	 * @return True when the bishop is trapped.
	 */
	private static boolean isTrappedBishop(int row, int col) {
		// evaluate calls this for code 6 bishops on row 8 only and for code 7 bishops on row 3
		// only. The bishop is trapped when the enemy holds the pawn square at least as strongly,
		// and a pawn stands there or one step back with its side to move.
		if (board.board[row][col] == 6) {
			if (col == 2 && board.blackAttacks[7][3] >= board.whiteAttacks[7][3]
					&& (board.board[7][3] == 3
							|| (board.board[8][3] == 3 && !board.whiteToMove))) return true;
			if (col == 9 && board.blackAttacks[7][8] >= board.whiteAttacks[7][8]
					&& (board.board[7][8] == 3
							|| (board.board[8][8] == 3 && !board.whiteToMove))) return true;
			return false;
		}
		if (col == 2 && board.blackAttacks[4][3] <= board.whiteAttacks[4][3]
				&& (board.board[4][3] == 2
						|| (board.board[3][3] == 2 && board.whiteToMove))) return true;
		if (col == 9 && board.blackAttacks[4][8] <= board.whiteAttacks[4][8]
				&& (board.board[4][8] == 2
						|| (board.board[3][8] == 2 && board.whiteToMove))) return true;
		return false;
	}

	/**
	 * Checks whether a knight in a corner has both exit squares controlled at least as strongly by
	 * the enemy.
	 *
	 * @param row Row of the area on the board, 2 or 9.
	 * @param col Column of the area on the board, 2 or 9.
	 * @return True when the knight is trapped.
	 */
	private static boolean isTrappedKnight(int row, int col) {
		// mr and mc point from the corner inwards. The two squares checked are the only knight
		// moves out of a corner; from (2,2) they are (4,3) and (3,4).
		int mr = (row == 2) ? 1 : -1;
		int mc = (col == 2) ? 1 : -1;
		if (board.board[row][col] == 4) {
			if (board.whiteAttacks[row + (mr << 1)][col
					+ mc] <= board.blackAttacks[row + (mr << 1)][col + mc]
					&& board.whiteAttacks[row + mr][col + (mc << 1)] <= board.blackAttacks[row
							+ mr][col + (mc << 1)]) return true;
			return false;
		}
		if (board.whiteAttacks[row + (mr << 1)][col
				+ mc] >= board.blackAttacks[row + (mr << 1)][col + mc]
				&& board.whiteAttacks[row + mr][col + (mc << 1)] >= board.blackAttacks[row
						+ mr][col + (mc << 1)]) return true;
		return false;
	}

	/**
	 * Checks whether a rook in a corner is shut in: no castling right on its side, no open way
	 * along the file and no free squares beside it.
	 *
	 * @param row Board row of the rook, 2 or 9.
	 * @param col Board column of the rook, 2 or 9.
	 * @return True when the rook is shut in.
	 */
	private static boolean isShutInRook(int row, int col) {
		// A code 8 rook is free when its side still has the matching castling right, when its file
		// has no own pawn and the cell at row + mr is empty, or when the cells at col + mc and col
		// + 2 * mc are both empty. Otherwise it counts as shut in. The other rook uses the other
		// castling flags and the opponent pawn counts.
		int mr = (row == 2) ? 1 : -1;
		int mc = (col == 2) ? 1 : -1;
		if (board.board[row][col] == 8) {
			if ((col == 2 && board.castleRightB) || (col == 9 && board.castleRightA)
					|| (columnStates.ownPawnCounts[col - 2] <= 0
							&& board.board[row + mr][col] == 0)
					|| board.board[row][col + mc] == 0 && board.board[row][col + (mc << 1)] == 0)
				return false;
			return true;
		}
		if ((col == 2 && board.castleRightD) || (col == 9 && board.castleRightC)
				|| (columnStates.oppPawnCounts[col - 2] <= 0
						&& board.board[row + mr][col] == 0)
				|| board.board[row][col + mc] == 0 && board.board[row][col + (mc << 1)] == 0)
			return false;
		return true;
	}

	/**
	 * Scratch counters that tallyPiece fills during the piece scan; they are reset before the scan
	 * starts.
	 */
	private static int exchangeCount;
	private static int exchangeValue;

	/**
	 * Calculate evaluation score for primary search and quiescence search nodes. The score is
	 * given from the point of view of the side to move.
	 * 
	 * @param alpha Lower bound of the search window.
	 * @param beta Upper bound of the search window.
	 * @return Score for evaluated state.
	 */
	public static final float evaluate(float alpha, float beta) {
		/* Initial declarations of variables and tables for computing position score. */
		float score = 0;
		// Stays -1 while evaluating and after any lazy return.
		enemyAttacked = -1;
		int whiteDarkBishop = 0;
		int whiteLightBishop = 0;
		int blackDarkBishop = 0;
		int blackLightBishop = 0;
		boolean opposite = Math.abs(board.whiteKingCol - board.blackKingCol) > 2;
		float white, black;

		boolean connectedRooks = false;
		float pawnRaceScore = 0;
		// White minus black material; the sign is flipped for the side to move only at the end.
		float balance = board.whiteMaterial - board.blackMaterial;
		int who = board.whiteToMove ? 1 : -1;

		/* Refresh the pawn structure data when it belongs to another position. */
		if (columnStates.getKey() != board.getAltHash()) columnStates.analyze(board);
		white = board.whiteMaterial - columnStates.ownPawnTotal;
		black = board.blackMaterial - columnStates.oppPawnTotal;

		/* Scale down a small piece advantage of a side without pawns. */
		if (columnStates.ownPawnTotal == 0 && balance > 0 && white - black > 0 && white - black < 4)
			balance *= 0.33F;
		if (columnStates.oppPawnTotal == 0 && balance < 0 && white - black < 0 && black - white < 4)
			balance *= 0.33F;

		// endgame compares non-pawn material only. factor grows as total material falls below 60;
		// a total of 30 gives 1 + 0.0167 * 30 = 1.501. It scales the pawn and bishop pair terms up
		// and the king safety terms down.
		boolean endgame = white + black < 27;
		float factor = (board.whiteMaterial + board.blackMaterial < 60)
				? 1 + 0.0167F * (60 - board.whiteMaterial - board.blackMaterial)
				: 1;

		/* Calculate pawn score; small penalty for keeping all eight pawns after the twentieth ply. */
		float pawnScore = 0;
		if (search != null) {
			if (ChessSearch.sideToMove && columnStates.ownPawnTotal == 8 && board.ply > 20) {
				pawnRaceScore -= 0.15F;
			} else if (!ChessSearch.sideToMove && columnStates.oppPawnTotal == 8
					&& board.ply > 20) {
				pawnRaceScore -= 0.15F;
			}
		}
		if (columnStates.getKey() == board.getAltHash()) {
			/*
			 * Reuse the stored structure score; passed pawn races and blockades are computed anew.
			 */
			pawnScore = columnStates.structureScore;
			for (int i = 0; i < 8; i++) {
				if (columnStates.passedOwn[i]) {

					/* Bonus for a passed pawn whose way to promotion is free and not controlled. */
					if (endgame) {
						int y = i + 2;
						int z = columnStates.ownFrontRank[i] + 1;
						// Walks from the square ahead of the front pawn while squares are empty
						// and not more strongly held by black. z > 9 means the walk left the last
						// row, so the whole way is free. The walk relies on the frame cells past
						// row 9 never holding 0. Example: a free pawn on row 7 adds 0.5 * 4 *
						// factor.
						while (board.board[z][y] == 0 && board.blackAttacks[z][y] <= board.whiteAttacks[z][y]) {
							z++;
						}
						if (z > 9) pawnRaceScore += 0.5F * (columnStates.ownFrontRank[i] - 3) * factor;
					}

					/* Subtract value for blockaded passed pawns. */
					if (ChessBoard.isBlackPiece(board.board[columnStates.ownFrontRank[i] + 1][i + 2])) pawnRaceScore -= 0.4F;
				}
				if (columnStates.passedOpp[i]) {

					/* Same for the opponent's passed pawns. */
					if (endgame) {
						int y = i + 2;
						int z = columnStates.oppFrontRank[i] - 1;
						// Mirrored walk downwards for black; z < 2 means the way to row 2 is free.
						while (board.board[z][y] == 0 && board.whiteAttacks[z][y] <= board.blackAttacks[z][y]) {
							z--;
						}
						if (z < 2 && board.whiteAttacks[z][y] <= board.blackAttacks[z][y]) {
							pawnRaceScore -= 0.5F * (8 - columnStates.oppFrontRank[i]) * factor;
						}
					}
					if (ChessBoard.isWhitePiece(board.board[columnStates.oppFrontRank[i] - 1][i + 2])) pawnRaceScore += 0.4F;
				}
			}
		} else {
			/* Doubled, isolated, backward and passed pawns; the structure part is stored for reuse. */
			for (int i = 0; i < 8; i++) {
				// Doubled pawns cost 0.5 and three or more cost 1.6; the opponent's mirror terms
				// below add the same amounts.
				if (columnStates.ownPawnCounts[i] == 2) {
					pawnScore -= 0.5F;
				} else if (columnStates.ownPawnCounts[i] > 2) {
					pawnScore -= 1.6F;
				}
				// Columns 0 and 7 are skipped so that i - 1 and i + 1 stay inside the eight-column
				// arrays. An isolated pawn costs 0.5, plus 1 when doubled. A backward pawn has a
				// single neighbour pawn further ahead and costs 0.25. It costs 0.5 more when a
				// code 3 piece stands on one of the two squares checked, and 0.5 more on a file
				// without enemy pawns.
				if (i > 0 && i < 7) {
					/* Isolated and backward pawn penalties for own and opponent side. */
					if (columnStates.ownPawnCounts[i] > 0) {
						if (columnStates.ownPawnCounts[i - 1] == 0) {
							if (columnStates.ownPawnCounts[i + 1] == 0) {
								pawnScore -= 0.5F + ((columnStates.ownPawnCounts[i] >= 2) ? 1 : 0);
							} else if (columnStates.ownPawnCounts[i + 1] == 1) {
								if (columnStates.ownFrontRank[i + 1] > columnStates.ownFrontRank[i]) {
									pawnScore -= 0.25F;
									if (board.board[columnStates.ownFrontRank[i] + 1][i + 3] == 3
											|| board.board[columnStates.ownFrontRank[i]
													+ 1][i + 1] == 3) {
										pawnScore -= 0.5F;
									}
									if (columnStates.oppPawnCounts[i] == 0) {
										pawnScore -= 0.5F;
									}
								}
							}
						} else if (columnStates.ownPawnCounts[i + 1] == 0) {
							if (columnStates.ownPawnCounts[i - 1] == 1
									&& columnStates.ownFrontRank[i - 1] > columnStates.ownFrontRank[i]) {
								pawnScore -= 0.25F;
								if (board.board[columnStates.ownFrontRank[i] + 1][i + 3] == 3
										|| board.board[columnStates.ownFrontRank[i] + 1][i + 1] == 3) {
									pawnScore -= 0.5F;
								}
								if (columnStates.oppPawnCounts[i] == 0) {
									pawnScore -= 0.5F;
								}
							}
						}
					}
					if (columnStates.oppPawnCounts[i] > 0) {
						if (columnStates.oppPawnCounts[i - 1] == 0) {
							if (columnStates.oppPawnCounts[i + 1] == 0) {
								pawnScore += 0.5F + ((columnStates.oppPawnCounts[i] >= 2) ? 1 : 0);
							} else if (columnStates.oppPawnCounts[i + 1] == 1) {
								if (columnStates.oppFrontRank[i + 1] < columnStates.oppFrontRank[i]) {
									pawnScore += 0.25F;
									if (board.board[columnStates.oppFrontRank[i] - 1][i + 3] == 2
											|| board.board[columnStates.oppFrontRank[i] - 1][i + 1] == 2) {
										pawnScore += 0.5F;
									}
									if (columnStates.ownPawnCounts[i] == 0) {
										pawnScore += 0.5F;
									}
								}
							}
						} else if (columnStates.oppPawnCounts[i + 1] == 0) {
							if (columnStates.oppPawnCounts[i - 1] == 1
									&& columnStates.oppFrontRank[i - 1] < columnStates.oppFrontRank[i]) {
								pawnScore += 0.25F;
								if (board.board[columnStates.oppFrontRank[i] - 1][i + 3] == 2
										|| board.board[columnStates.oppFrontRank[i] - 1][i + 1] == 2) {
									pawnScore += 0.5F;
								}
								if (columnStates.ownPawnCounts[i] == 0) {
									pawnScore += 0.5F;
								}
							}
						}
					}
				}
				if (columnStates.passedOwn[i]) {
					/* Passed pawn bonus by rank, extra for connected passed pawns. */
					pawnScore += 0.5F * (columnStates.ownFrontRank[i] - 2) * factor;
					if (i < 7) {
						if (columnStates.passedOwn[i + 1]) {
							pawnScore += 0.5F * ((columnStates.ownFrontRank[i]
									+ columnStates.ownFrontRank[i + 1] - 4) * 0.5F) * factor
									* 0.25F;
						}
					}
					if (endgame) {
						int y = i + 2;
						int z = columnStates.ownFrontRank[i] + 1;
						while (board.board[z][y] == 0 && board.blackAttacks[z][y] <= board.whiteAttacks[z][y]) {
							z++;
						}
						if (z > 9) pawnRaceScore += 0.5F * (columnStates.ownFrontRank[i] - 3) * factor;
					}
					if (ChessBoard.isBlackPiece(board.board[columnStates.ownFrontRank[i] + 1][i + 2]))
						pawnRaceScore -= 0.4F;
				}
				if (columnStates.oppPawnCounts[i] == 2) {
					pawnScore += 0.5F;
				} else if (columnStates.oppPawnCounts[i] > 2) {
					pawnScore += 1.6F;
				}
				if (columnStates.passedOpp[i]) {
					/* Opponent passed pawn penalty by rank, extra for connected passed pawns. */
					pawnScore -= 0.5F * (9 - columnStates.oppFrontRank[i]) * factor;
					if (i < 7) {
						if (columnStates.passedOpp[i + 1]) {
							pawnScore -= 0.5F * ((18 - columnStates.oppFrontRank[i]
									- columnStates.oppFrontRank[i + 1]) * 0.5F) * factor * 0.25F;
						}
					}
					if (endgame) {
						int y = i + 2;
						int z = columnStates.oppFrontRank[i] - 1;
						while (board.board[z][y] == 0 && board.whiteAttacks[z][y] <= board.blackAttacks[z][y]) {
							z--;
						}
						if (z < 2) pawnRaceScore -= 0.5F * (8 - columnStates.oppFrontRank[i])
								* factor;
					}
					if (ChessBoard.isWhitePiece(board.board[columnStates.oppFrontRank[i] - 1][i + 2]))
						pawnRaceScore += 0.4F;
				}
			}
			// Only pawnScore is stored. Setting the key makes a later call with the same hash take
			// the reuse branch.
			columnStates.structureScore = pawnScore;
			columnStates.setKey(board.getAltHash());
		}

		// Half of the pawn terms, scaled by factor, go into the positional score.
		score += 0.5F * (pawnScore + pawnRaceScore) * factor;

		if (endgame) {

			/* King centralization when the opponent has little material left. */
			float endgameScore = 0;
			// Each bonusTable point is worth 0.75, but only once the opponent's non-pawn material
			// is at most 9. With no pawns left the whole term is cut to 30%.
			if ((board.blackMaterial - columnStates.oppPawnTotal) <= 9) {
				endgameScore += 0.75F * bonusTable[board.whiteKingRow][board.whiteKingCol];
			}
			if ((board.whiteMaterial - columnStates.ownPawnTotal) <= 9) {
				endgameScore -= 0.75F * bonusTable[board.blackKingRow][board.blackKingCol];
			}
			if ((columnStates.ownPawnTotal + columnStates.oppPawnTotal) == 0) {
				endgameScore *= 0.3F;
			}

			/* Count passed pawns of both sides. */
			int whitePassers = 0;
			int blackPassers = 0;
			int whiteRunColumn = 0;
			int blackRunColumn = 0;
			for (int i = 0; i < 8; i++) {
				if (columnStates.passedOwn[i]) {
					whitePassers++;
					whiteRunColumn = i;
				}
				if (columnStates.passedOpp[i]) {
					blackPassers++;
					blackRunColumn = i;
				}
			}
			/* A single passed pawn blocked or approached by the enemy king. */
			if (whitePassers == 1 && blackPassers == 0) {
				int x = columnStates.ownFrontRank[whiteRunColumn] + 1;
				int y = whiteRunColumn + 2;
				// A piece coded 13 on the stop square costs 0.6. Otherwise an enemy king in front
				// and within one column costs 0.3.
				if (board.board[x][y] == 13) endgameScore -= 0.6F;
				else if (board.blackKingRow >= x && Math.abs(board.blackKingCol - y) < 2)
					endgameScore -= 0.3F;
			} else if (blackPassers == 1 && whitePassers == 0) {
				int x = columnStates.oppFrontRank[blackRunColumn] - 1;
				int y = blackRunColumn + 2;
				if (board.board[x][y] == 12) endgameScore += 0.6F;
				else if (board.whiteKingRow <= x && Math.abs(board.whiteKingCol - y) < 2)
					endgameScore += 0.3F;
			}

			/* Pure pawn endgames: decide races and king support of a single passed pawn. */
			if (board.whiteMaterial == columnStates.ownPawnTotal
					&& board.blackMaterial == columnStates.oppPawnTotal) {
				if (whitePassers == 1 && blackPassers == 0) {
					// Manhattan distances of each king to the pawn.
					int dwhite = Math.abs(board.whiteKingRow - columnStates.ownFrontRank[whiteRunColumn])
							+ Math.abs(board.whiteKingCol - whiteRunColumn - 2);
					int dblack = Math.abs(board.blackKingRow - columnStates.ownFrontRank[whiteRunColumn])
							+ Math.abs(board.blackKingCol - whiteRunColumn - 2);
					/* Unstoppable pawn, or a pawn the own king can escort. */
					if (!isCatchable(columnStates.ownFrontRank[whiteRunColumn],
							whiteRunColumn + 2)) {
						endgameScore += 20;
					} else {
						if (whiteRunColumn > 0 && whiteRunColumn < 7) {
							// The escorting king must be nearer, or equally near with its side to
							// move. k1 means the king is ahead of the pawn. k2 means opposition
							// with black to move and the square ahead of the white king empty. k3
							// means the king is on row 7. p4 means a piece coded 12 stands on one
							// of the three squares two rows ahead of the pawn, or white covers one
							// of them once and black not at all.
							if (dwhite < dblack || (board.whiteToMove && (dwhite == dblack))) {
								boolean k1 = board.whiteKingRow > columnStates.ownFrontRank[whiteRunColumn];
								boolean k2 = oppositionResult() == 1
										&& board.board[board.whiteKingRow
												+ 1][board.whiteKingCol] == 0;
								boolean k3 = board.whiteKingRow == 7;

								int pawnRnk = columnStates.ownFrontRank[whiteRunColumn];
								int pawnFil = whiteRunColumn + 2;
								boolean p4 = board.board[pawnRnk + 2][pawnFil] == 12
										|| board.board[pawnRnk + 2][pawnFil + 1] == 12
										|| board.board[pawnRnk + 2][pawnFil - 1] == 12
										|| (board.whiteAttacks[pawnRnk + 2][pawnFil] == 1
												&& board.blackAttacks[pawnRnk + 2][pawnFil] == 0)
										|| (board.whiteAttacks[pawnRnk + 2][pawnFil + 1] == 1
												&& board.blackAttacks[pawnRnk + 2][pawnFil + 1] == 0)
										|| (board.whiteAttacks[pawnRnk + 2][pawnFil - 1] == 1
												&& board.blackAttacks[pawnRnk + 2][pawnFil - 1] == 0);
								if ((k1 && (k2 || p4)) || (k1 && k3) || (k2 && k3)) endgameScore += 20;
							}
						}
					}
					// Rook-file pawn: the win needs the white king to be nearer to the pawn, and
					// also nearer (Manhattan) to row 8 on the adjacent inner column, 3 or 8.
					if (whiteRunColumn == 0 || whiteRunColumn == 7) {
						if (dwhite < dblack) {
							int pawnFil = (whiteRunColumn == 0) ? 3 : 8;
							int whiteRnk = Math.abs(board.whiteKingRow - 8)
									+ Math.abs(board.whiteKingCol - pawnFil);
							int blackRnk = Math.abs(board.blackKingRow - 8)
									+ Math.abs(board.blackKingCol - pawnFil);
							if (whiteRnk < blackRnk) endgameScore += 20;
						}
					}
					if (endgameScore < 10) endgameScore = -2;
				} else if (blackPassers == 1 && whitePassers == 0) {
					int dwhite = Math.abs(board.whiteKingRow - columnStates.oppFrontRank[blackRunColumn])
							+ Math.abs(board.whiteKingCol - blackRunColumn - 2);
					int dblack = Math.abs(board.blackKingRow - columnStates.oppFrontRank[blackRunColumn])
							+ Math.abs(board.blackKingCol - blackRunColumn - 2);
					/* Unstoppable pawn, or a pawn the own king can escort. */
					if (!isCatchable(columnStates.oppFrontRank[blackRunColumn],
							blackRunColumn + 2)) {
						endgameScore -= 20;
					} else {
						if (blackRunColumn > 0 && blackRunColumn < 7) {
							if (dblack < dwhite || (!board.whiteToMove && (dwhite == dblack))) {
								boolean k1 = board.blackKingRow < columnStates.oppFrontRank[blackRunColumn];
								boolean k2 = oppositionResult() == -1
										&& board.board[board.blackKingRow
												- 1][board.blackKingCol] == 0;
								boolean k3 = board.blackKingRow == 4;

								int pawnRnk = columnStates.oppFrontRank[blackRunColumn];
								int pawnFil = blackRunColumn + 2;
								boolean p4 = board.board[pawnRnk - 2][pawnFil] == 13
										|| board.board[pawnRnk - 2][pawnFil + 1] == 13
										|| board.board[pawnRnk - 2][pawnFil - 1] == 13
										|| (board.blackAttacks[pawnRnk - 2][pawnFil] == 1
												&& board.whiteAttacks[pawnRnk - 2][pawnFil] == 0)
										|| (board.blackAttacks[pawnRnk - 2][pawnFil + 1] == 1
												&& board.whiteAttacks[pawnRnk - 2][pawnFil
														+ 1] == 0)
										|| (board.blackAttacks[pawnRnk - 2][pawnFil - 1] == 1
												&& board.whiteAttacks[pawnRnk - 2][pawnFil
														- 1] == 0);
								if ((k1 && (k2 || p4)) || (k1 && k3) || (k2 && k3)) endgameScore -= 20;
							}
						}
					}
					if (blackRunColumn == 0 || blackRunColumn == 7) {
						if (dblack < dwhite) {
							int pawnFil = (blackRunColumn == 0) ? 3 : 8;
							int whiteRnk = Math.abs(board.whiteKingRow - 3)
									+ Math.abs(board.whiteKingCol - pawnFil);
							int blackRnk = Math.abs(board.blackKingRow - 3)
									+ Math.abs(board.blackKingCol - pawnFil);
							if (blackRnk < whiteRnk) endgameScore -= 20;
						}
					}
					if (endgameScore > -10) endgameScore = 2;
				} else if (blackPassers == 1 && whitePassers == 1) {
					boolean b1, b2;
					b1 = isCatchable(columnStates.oppFrontRank[blackRunColumn], blackRunColumn + 2);
					b2 = isCatchable(columnStates.ownFrontRank[whiteRunColumn], whiteRunColumn + 2);
					if (!b2 && b1) {
						endgameScore += 20;
					} else if (b2 && !b1) {
						endgameScore -= 20;
					} else if (!b2 && !b1) {
						// Both pawns are unstoppable, so the race lengths are compared: black's steps
						// to row 2 less white's steps to row 9, and half a step for the side to move.
						// Example: white front rank 8, black front rank 6, white to move gives 8 -
						// (11 - 6) + 0.5 = 3.5 > 2.1, so +20.
						float disparity;
						disparity = (columnStates.ownFrontRank[whiteRunColumn]
								- (11 - (columnStates.oppFrontRank[blackRunColumn]))
								+ (board.whiteToMove ? 0.5F : -0.5F));
						if (disparity > 2.1F) endgameScore += 20;
						else if (disparity < -2.1F) endgameScore -= 20;
					}
				}
			}
			score += endgameScore;
		} else {
			/* King safety: open file, central king, pawn shield and missing pawns on its wing. */
			float whiteKingSafety = 0;
			float blackKingSafety = 0;
			if ((columnStates.ownPawnCounts[board.whiteKingCol - 2] == 0)) whiteKingSafety -= 0.1F;
			if (board.whiteKingCol > 4 && board.whiteKingCol < 8) {
				if (!board.castleRightA && !board.castleRightB) whiteKingSafety -= 1;
				else whiteKingSafety -= 0.8F * factor;
			}
			if (!board.castleRightA && !board.castleRightB) {
				int shieldPawns = 0;
				shieldPawns += ((board.board[board.whiteKingRow + 1][board.whiteKingCol - 1]
						== 2) ? 1 : 0);
				shieldPawns += ((board.board[board.whiteKingRow + 1][board.whiteKingCol
						- 0] == 2) ? 1 : 0);
				shieldPawns += ((board.board[board.whiteKingRow + 1][board.whiteKingCol
						+ 1] == 2) ? 1 : 0);
				if (shieldPawns < 2) whiteKingSafety -= 0.3F;
				if (board.whiteKingCol > 6) {
					// clampToOne turns counts into presence, so doubled pawns count once. Each
					// missing own pawn on the two columns next to the king costs 1.4, and each
					// missing enemy pawn on the three columns costs 0.7. Example: both own pawns
					// missing costs 2.8.
					whiteKingSafety -= (2 - clampToOne(columnStates.ownPawnCounts[6], 1)
							- clampToOne(columnStates.ownPawnCounts[7], 1)) * 1.4F;
					whiteKingSafety -= (3 - clampToOne(columnStates.oppPawnCounts[5], 1)
							- clampToOne(columnStates.oppPawnCounts[6], 1)
							- clampToOne(columnStates.oppPawnCounts[7], 1)) * 1.4F * 0.5F;
				} else if (board.whiteKingCol < 5) {
					whiteKingSafety -= (3 - clampToOne(columnStates.ownPawnCounts[0], 1)
							- clampToOne(columnStates.ownPawnCounts[1], 1)
							- clampToOne(columnStates.ownPawnCounts[2], 1)) * 1.4F;
					whiteKingSafety -= (3 - clampToOne(columnStates.oppPawnCounts[0], 1)
							- clampToOne(columnStates.oppPawnCounts[1], 1)
							- clampToOne(columnStates.oppPawnCounts[2], 1)) * 1.4F * 0.5F;
				}
			}
			if (columnStates.oppPawnCounts[board.blackKingCol - 2] == 0) blackKingSafety += 0.1F;
			if (board.blackKingCol > 4 && board.blackKingCol < 8) {
				if (!board.castleRightC && !board.castleRightD) blackKingSafety += 1;
				else blackKingSafety += 0.8F * factor;
			}
			if (!board.castleRightC && !board.castleRightD) {
				int shieldPawns = 0;
				shieldPawns += ((board.board[board.blackKingRow - 1][board.blackKingCol - 1]
						== 3) ? 1 : 0);
				shieldPawns += ((board.board[board.blackKingRow - 1][board.blackKingCol
						- 0] == 3) ? 1 : 0);
				shieldPawns += ((board.board[board.blackKingRow - 1][board.blackKingCol
						+ 1] == 3) ? 1 : 0);
				if (shieldPawns < 2) blackKingSafety += 0.3F;
				if (board.blackKingCol > 6) {
					blackKingSafety += (2 - clampToOne(columnStates.oppPawnCounts[6], 1)
							- clampToOne(columnStates.oppPawnCounts[7], 1)) * 1.4F;
					blackKingSafety += (3 - clampToOne(columnStates.ownPawnCounts[5], 1)
							- clampToOne(columnStates.ownPawnCounts[6], 1)
							- clampToOne(columnStates.ownPawnCounts[7], 1)) * 1.4F * 0.5F;
				} else if (board.blackKingCol < 5) {
					blackKingSafety += (3 - clampToOne(columnStates.oppPawnCounts[0], 1)
							- clampToOne(columnStates.oppPawnCounts[1], 1)
							- clampToOne(columnStates.oppPawnCounts[2], 1)) * 1.4F;
					blackKingSafety += (3 - clampToOne(columnStates.ownPawnCounts[0], 1)
							- clampToOne(columnStates.ownPawnCounts[1], 1)
							- clampToOne(columnStates.ownPawnCounts[2], 1)) * 1.4F * 0.5F;
				}
			}

			/* Enemy attacks on the squares around each king, combined with its king safety. */
			white = black = 0;
			int[] mr = whiteZoneRowSteps;
			int[] mc = whiteZoneColSteps;
			// At columns 9 and 2 the edge tables move the squares that would land on the frame
			// back inside the board.
			if (board.whiteKingCol == 9) {
				mc = edgeColStepsRight;
			} else if (board.whiteKingCol == 2) {
				mc = edgeColStepsLeft;
			}
			// Eleven squares around the king are checked; cells coded -1 are skipped as off board.
			// Each enemy-attacked square costs (attackers - 0.3 * defenders) * 0.55; 2 attackers
			// and 1 defender cost 0.935. The sum is halved once after the first three squares, so
			// only those count half.
			for (int i = 0; i < mr.length; i++) {
				int x = board.whiteKingRow + mr[i];
				int y = board.whiteKingCol + mc[i];
				if (board.blackAttacks[x][y] > 0) {
					if (board.board[x][y] != -1)
						white -= (board.blackAttacks[x][y]
								- board.whiteAttacks[x][y] * 0.3F) * 0.55F;
				}
				if (i == 2) {
					white *= 0.5F;
				}
			}
			// A product term joins safety and attacks, and the result is divided by factor.
			// Example: safety -1 and attacks -2 give -1 - 2 - 0.15 * 2 = -3.3 before division.
			float whiteKingTerm = (whiteKingSafety + white - 0.15F * whiteKingSafety * white) / factor;
			mr = blackZoneRowSteps;
			mc = blackZoneColSteps;
			if (board.blackKingCol == 9) {
				mc = edgeColStepsRight;
			} else if (board.blackKingCol == 2) {
				mc = edgeColStepsLeft;
			}
			for (int i = 0; i < mr.length; i++) {
				int x = board.blackKingRow + mr[i];
				int y = board.blackKingCol + mc[i];
				if (board.whiteAttacks[x][y] > 0) {
					if (board.board[x][y] != -1)
						black += (board.whiteAttacks[x][y]
								- board.blackAttacks[x][y] * 0.3F) * 0.55F;
				}
				if (i == 2) {
					black *= 0.5F;
				}
			}
			score += whiteKingTerm
					+ (blackKingSafety + black + 0.15F * blackKingSafety * black) / factor;
		}

		/* Quick estimate for lazy evaluation against the search window. */
		float scoreSide = (balance + 0.25F * score) * who;
		boolean failHigh = false;
		boolean failLow = false;
		// Hard lazy cut with a margin of 3. It returns beta on a fail high but the estimate itself
		// on a fail low. Nothing below runs then, so enemyAttacked stays -1 and the histogram gets
		// no sample.
		if (scoreSide - 3f > beta) {
			return beta;
		} else {
			if (scoreSide + 3f < alpha) return scoreSide;
		}

		/* Tighter lazy evaluation margins taken from the recorded estimate errors. */
		if (search != null) {
			/* Quantile and extra margin, chosen by the current cutoff confidence. */
			float quantile = (cutoffConfidence > 0.01F) ? 0.99F
					: ((cutoffConfidence > 0.0001F) ? 0.950F : 0.920F);
			float margin = (cutoffConfidence > 0.01F) ? 0.75F
					: ((cutoffConfidence > 0.0001F) ? 0.40F : 0.10F);
			Histogram tmpDist = scoreDistribution;
			// The labelled block lets a found upper bound skip the defaults below. Reaching its
			// end, with fewer than 10000 samples or no bin passing the quantile, falls back to
			// bounds of -2 and 2.
			scan: {
				if (tmpDist.total >= 10000) {
					boolean lowerFound = false;
					float sum = tmpDist.total;
					tmpDist.values[0] = tmpDist.counts[0] / sum;
					for (int i = 1; i < tmpDist.binCount; i++) {

						/*
						 * Cumulative distribution; the bins at both quantiles give the lower and
						 * upper bounds.
						 */
						tmpDist.values[i] = tmpDist.values[i - 1] + tmpDist.counts[i] / sum;
						// The lower bound is the centre of the first bin where the running share
						// exceeds 1 - quantile, minus half a bin. The upper bound is taken only in
						// a later bin, where the share first exceeds quantile. With quantile 0.95,
						// the bins holding the 5% and 95% points set the two bounds.
						if (!lowerFound && (tmpDist.values[i]) > (1 - quantile)) {
							lowerFound = true;
							tmpDist.lowerBound = tmpDist.min + i * tmpDist.binWidth
									- 0.5F * tmpDist.binWidth;
						} else if ((tmpDist.values[i]) > quantile) {
							tmpDist.upperBound = tmpDist.min + i * tmpDist.binWidth
									+ 0.5F * tmpDist.binWidth;
							break scan;
						}
					}
				}
				tmpDist.upperBound = 2;
				tmpDist.lowerBound = -2;
			}
			// A fail high is predicted when the estimate still clears beta after subtracting the
			// recorded error margin. It returns at once only while confidence is below 0.01, a bit
			// of mask 20 (value 4 or 16) is set in quiescenceCount, and the side to move is not in
			// check. Otherwise the full score is computed and checked against the prediction.
			if (scoreSide + Math.min(scoreDistribution.lowerBound - margin,
					-0.75F) > beta) {
				if (cutoffConfidence < 0.01F && (ChessSearch.quiescenceCount & 20) != 0
						&& !board.isInCheck()) {
					return beta;
				}
				failHigh = true;
			}
			// A fail low is predicted the same way, mirrored: the estimate plus at least 0.5 stays
			// under alpha.
			if (scoreSide + Math.max(0.5F,
					scoreDistribution.upperBound + 0.9f) < alpha) {
				if ((ChessSearch.quiescenceCount & 20) != 0 && cutoffConfidence < 0.01F) {
					return scoreSide;
				}
				failLow = true;
			}

			/* Outside the endgame add the search's evaluation bias, limited to one. */
			if (!endgame) {
				// The bias is added at half weight within [-1, 1] and as ±1 outside it; a bias of
				// 1 adds 0.5, while 1.01 adds 1.
				score = score + ((ChessSearch.evalBias <= 1 && ChessSearch.evalBias >= -1) ? 0.5F * ChessSearch.evalBias
						: ((ChessSearch.evalBias > 0) ? 1 : -1));
			}
		}

		/* Collect evaluation score for all classes of pieces on the 8x8 chess board. */
		exchangeCount = 0;
		exchangeValue = 0;
		float centerControl = 0;
		float control = 0;
		int cx = -1, cy = -1;
		for (int x = 2; x < 10; x++) {
			for (int y = 2; y < 10; y++) {
				// control sums the attack surplus over all 64 squares, worth 1/20 per unit at the
				// end. centerControl weights the same surplus by centerValue.
				int delta = board.whiteAttacks[x][y] - board.blackAttacks[x][y];
				control += delta;
				centerControl += delta * centerValue[x][y];
				switch (board.board[x][y]) {
				case 2:
					/* White pawn: advance in the centre. */
					if (x > 3 && y > 3 && y < 8) {
						score += (x - 3) * 0.07F;
						/* Bonus when the pawn is not blocked by a pawn and cannot be driven off. */
						if ((board.board[x + 1][y] >> 1) != 1) {
							if ((board.board[x + 2][y - 1] != 3 && board.board[x + 2][y + 1] != 3)
									|| board.board[x][y - 1] == 2 || board.board[x][y + 1] == 2)
								score += 0.3F;
						}
					}
					tallyPiece(x, y, true);
					break;
				case 3:
					/* Black pawn: advance in the centre. */
					if (x < 8 && y > 3 && y < 8) {
						score -= (8 - x) * 0.07F;
						/* Bonus when the pawn is not blocked by a pawn and cannot be driven off. */
						if ((board.board[x - 1][y] >> 1) != 1) {
							if ((board.board[x - 2][y - 1] != 2 && board.board[x - 2][y + 1] != 2)
									|| board.board[x][y - 1] == 3 || board.board[x][y + 1] == 3)
								score -= 0.3F;
						}
					}
					tallyPiece(x, y, false);
					break;
				case 4:
					/* White knight: placement, defence and a trapped corner knight. */
					score += whiteKnightValues[x][y];
					if (board.whiteAttacks[x][y] > 0) score += 0.05F;
					if ((x == 2 || x == 9) && (y == 2 || y == 9)) {
						// A corner knight whose two exits are held by the enemy costs 7.
						if (isTrappedKnight(x, y)) score -= 7;
					}
					tallyPiece(x, y, true);
					break;
				case 5:
					/* Black knight: placement, defence and a trapped corner knight. */
					score -= blackKnightValues[x][y];
					if (board.blackAttacks[x][y] > 0) score -= 0.05F;
					if ((x == 2 || x == 9) && (y == 2 || y == 9)) {
						if (isTrappedKnight(x, y)) score += 7;
					}
					tallyPiece(x, y, false);
					break;
				case 6:
					/* White bishop: blocked diagonals, placement, trap and square colour. */
					if (board.board[x + 1][y - 1] != 0) score -= 0.1F;
					if (board.board[x + 1][y + 1] != 0) score -= 0.1F;
					score += whiteBishopValues[x][y];
					if (board.whiteAttacks[x][y] > 0) score += 0.05F;
					if (x == 8 && (y == 2 || y == 9)) {
						if (isTrappedBishop(x, y)) score -= 7;
					}
					// whiteDarkBishop and whiteLightBishop record the square colours of code 6
					// bishops. Both set means a bishop pair, worth 0.8 * factor further down.
					if (((x + y) & 1) == 0) {
						whiteDarkBishop = 1;
					} else {
						whiteLightBishop = 1;
					}
					tallyPiece(x, y, true);
					break;
				case 7:
					/* Black bishop: blocked diagonals, placement, trap and square colour. */
					if (board.board[x - 1][y - 1] != 0) score += 0.1F;
					if (board.board[x - 1][y + 1] != 0) score += 0.1F;
					score -= blackBishopValues[x][y];
					if (board.blackAttacks[x][y] > 0) score -= 0.05F;
					if (x == 3 && (y == 2 || y == 9)) {
						if (isTrappedBishop(x, y)) score += 7;
					}
					if (((x + y) & 1) == 0) {
						blackDarkBishop = 1;
					} else {
						blackLightBishop = 1;
					}
					tallyPiece(x, y, false);
					break;
				case 8:
					/* White rook: shut-in corner rook, connected rooks, seventh rank and open files. */
					if (board.whiteAttacks[x][y] > 0) score += 0.05F;
					if ((x == 2 || x == 9) && (y == 2 || y == 9)) {
						if (isShutInRook(x, y)) score -= 1.25F;
					}
					// cx and cy hold the last rook of either colour met in the row-major scan, so
					// cx > 0 only after the first rook. Because that rook came earlier, the walk
					// runs back toward it over empty cells, rooks and, unless both stand on row 2,
					// a queen.
					if (cx > 0) {
						boolean connected = false;
						if (cx == x || cy == y) {
							/* A queen between the rooks counts unless both stand on row 2. */
							boolean throughQueen = !(x == 2 && cx == 2);
							if (cx == x) {
								int d = (cy > y) ? 1 : (-1);
								int w = y + d;
								do {
									if (board.board[x][w] == 8) {
										connected = true;
										break;
									}
									w += d;
								} while (board.board[x][w] == 0 || board.board[x][w] == 8
										|| throughQueen && board.board[x][w] == 10);
							} else {
								int d = (cx > x) ? 1 : (-1);
								int w = x + d;
								do {
									if (board.board[w][y] == 8) {
										connected = true;
										break;
									}
									w += d;
								} while (board.board[w][y] == 0 || board.board[w][y] == 8
										|| throughQueen && board.board[w][y] == 10);
							}
						}
						if (connected) {
							score += 0.4F;
							connectedRooks = true;
						} else {
							if (cx > 0 && cx < 3) {
								if (x < 3) score -= 0.25F;
							}
						}
					}
					// A white rook on row 8 scores while the black king is on row 9 or outside the
					// endgame. It gets 1.5 more once connected rooks were found earlier in the
					// scan.
					if (x == 8 && (board.blackKingRow == 9 || !endgame)) {
						score += 0.75F;
						if (connectedRooks) score += 1.5F;
					}
					if (columnStates.ownPawnCounts[y - 2] == 0) {
						score += 0.2F;
					} else {
						if ((columnStates.passedOwn[y - 2] && x < columnStates.ownFrontRank[y - 2])
								|| (columnStates.passedOpp[y - 2]
										&& x > columnStates.oppFrontRank[y - 2])) {
							score += 0.6F;
						}
					}
					cx = x;
					cy = y;
					tallyPiece(x, y, true);
					break;
				case 9:
					/* Black rook: shut-in corner rook, second rank and open files. */
					if (board.blackAttacks[x][y] > 0) score -= 0.05F;
					if ((x == 2 || x == 9) && (y == 2 || y == 9)) {
						if (isShutInRook(x, y)) score += 1.25F;
					}
					if (x == 3 && (board.whiteKingRow == 2 || !endgame)) {
						score -= 0.75F;
					}
					if (columnStates.oppPawnCounts[y - 2] == 0) {
						score -= 0.2F;
					} else {
						if ((columnStates.passedOpp[y - 2] && x > columnStates.oppFrontRank[y - 2])
								|| (columnStates.passedOwn[y - 2]
										&& x < columnStates.ownFrontRank[y - 2])) {
							score -= 0.6F;
						}
					}
					cx = x;
					cy = y;
					// falls through
				case 11:
					tallyPiece(x, y, false);
					break;
				case 10:
					tallyPiece(x, y, true);
					break;
				}
			}
		}
		// After a full evaluation enemyAttacked is 0 or 1; -1 remains only after a lazy return.
		if (enemyAttacked < 1) enemyAttacked = 0;

		/* Penalty for pieces of the side to move that are attacked more often than defended. */
		float adjust = 0;
		// The base penalty grows with the number of such pieces: 0.32, 0.68, 1.20, then 2.40 for
		// four or more. Added to it are 0.058 per unit of average surplus (integer division) and
		// 0.24 per unit of total surplus, always against the side to move. Example: two pieces
		// with surplus 3 give 0.68 + 1 * 0.058 + 0.72 = 1.458.
		switch (exchangeCount) {
		case 0:
			break;
		case 1:
			if (board.whiteToMove) adjust -= 0.32F + exchangeValue * 0.058F
					+ exchangeValue * 0.24F;
			else adjust += 0.32F + exchangeValue * 0.058F + exchangeValue * 0.24F;
			break;
		case 2:
			if (board.whiteToMove) adjust -= 0.68F + (exchangeValue / exchangeCount) * 0.058F
					+ exchangeValue * 0.24F;
			else adjust += 0.68F + (exchangeValue / exchangeCount) * 0.058F
					+ exchangeValue * 0.24F;
			break;
		case 3:
			if (board.whiteToMove) adjust -= 1.20F + (exchangeValue / exchangeCount) * 0.058F
					+ exchangeValue * 0.24F;
			else adjust += 1.20F + (exchangeValue / exchangeCount) * 0.058F
					+ exchangeValue * 0.24F;
			break;
		default:
			if (board.whiteToMove) adjust -= 2.40F + (exchangeValue / exchangeCount) * 0.058F
					+ exchangeValue * 0.24F;
			else adjust += 2.40F + (exchangeValue / exchangeCount) * 0.058F
					+ exchangeValue * 0.24F;
			break;
		}
		// Only a positive adjust is doubled, which happens only with black to move.
		if (adjust > 0 && board.isInCheck()) adjust *= 2;
		score += adjust;
		score = score + control / 20 + centerControl;

		/* Bishop pair bonus. */
		if (whiteDarkBishop != 0 && whiteLightBishop != 0) {
			score += 0.8F * factor;
		}
		if (blackDarkBishop != 0 && blackLightBishop != 0) {
			score -= 0.8F * factor;
		}

		/* Kings on opposite wings in the midgame: reward pawns advanced towards the enemy king. */
		if (opposite && !endgame) {
			if (board.whiteKingCol > board.blackKingCol) {
				if (columnStates.ownPawnCounts[0] > 0)
					score += (columnStates.ownFrontRank[0] - 3) * 0.15F;
				if (columnStates.ownPawnCounts[1] > 0)
					score += (columnStates.ownFrontRank[1] - 3) * 0.15F;
				if (columnStates.ownPawnCounts[2] > 0)
					score += (columnStates.ownFrontRank[2] - 3) * 0.15F;
				if (columnStates.oppPawnCounts[5] > 0)
					score -= (8 - columnStates.oppFrontRank[5]) * 0.15F;
				if (columnStates.oppPawnCounts[6] > 0)
					score -= (8 - columnStates.oppFrontRank[6]) * 0.15F;
				if (columnStates.oppPawnCounts[7] > 0)
					score -= (8 - columnStates.oppFrontRank[7]) * 0.15F;
			} else {
				if (columnStates.ownPawnCounts[5] > 0)
					score += (columnStates.ownFrontRank[5] - 3) * 0.15F;
				if (columnStates.ownPawnCounts[6] > 0)
					score += (columnStates.ownFrontRank[6] - 3) * 0.15F;
				if (columnStates.ownPawnCounts[7] > 0)
					score += (columnStates.ownFrontRank[7] - 3) * 0.15F;
				if (columnStates.oppPawnCounts[0] > 0)
					score -= (8 - columnStates.oppFrontRank[0]) * 0.15F;
				if (columnStates.oppPawnCounts[1] > 0)
					score -= (8 - columnStates.oppFrontRank[1]) * 0.15F;
				if (columnStates.oppPawnCounts[2] > 0)
					score -= (8 - columnStates.oppFrontRank[2]) * 0.15F;
			}
		}

		/* Midgame penalty depending on king wing, castling rights, b/g pawns and bishop colours. */
		if (!endgame) {
			// Each side loses 0.6 / factor unless its king column, castling rights, the pawn cells
			// checked and its bishop colours exempt it.
			if ((board.whiteKingCol <= 6 && !board.castleRightA) || board.board[3][8] == 2
					|| whiteLightBishop != 0) {
				if ((board.whiteKingCol < 5 || board.castleRightB) && board.board[3][3] != 2
						&& whiteDarkBishop == 0) score -= 0.6F / factor;
			} else {
				score -= 0.6F / factor;
			}
			if ((board.blackKingCol <= 6 && !board.castleRightC) || board.board[8][8] == 3
					|| blackDarkBishop != 0) {
				if ((board.blackKingCol < 5 || board.castleRightD) && board.board[8][3] != 3
						&& blackLightBishop == 0) score += 0.6F / factor;
			} else {
				score += 0.6F / factor;
			}
		}

		/* Scale the positional score and adjust for material imbalance as material comes off. */
		score *= 0.25F;
		if (balance != 0) {
			score += (balance - columnStates.ownPawnTotal + columnStates.oppPawnTotal)
					* (factor - 1) * (factor - 1) * 0.2F;
			if (board.whiteMaterial > board.blackMaterial) {
				score -= 0.03F * (8 - columnStates.ownPawnTotal);
			} else {
				score += 0.03F * (8 - columnStates.oppPawnTotal);
			}
		}
		// Only evaluations that got past the lazy cuts are recorded. The value is the full score
		// below, with material and the 0.14 tempo for the side to move, less the early estimate.
		scoreDistribution.add(0.14F + who * (balance + score) - scoreSide);

		/* Tempo for the side to move, then the side to move's view rounded to 0.001. */
		if (board.whiteToMove) {
			score += 0.14F;
		} else {
			score -= 0.14F;
		}
		// The cast truncates toward zero: 1.2346 becomes 1.234 and -1.2346 becomes -1.234.
		score = (int) (1000 * who * (balance + score)) * 0.001F;
		// Confidence decays by decayRate only when the full score confirms the prediction, and
		// resets to 1 on a miss. Starting from 1, it takes about 4603 confirmations (0.999^4603 ≈
		// 0.01) before lazy returns come back, and about 9206 before the 0.92 quantile is chosen.
		if (failHigh) {
			if (score > beta) {
				cutoffConfidence *= decayRate;
			} else {
				cutoffConfidence = 1;
			}
		} else if (failLow) {
			if (score < alpha) {
				cutoffConfidence *= decayRate;
			} else {
				cutoffConfidence = 1;
			}
		}
		return score;
	}
}
