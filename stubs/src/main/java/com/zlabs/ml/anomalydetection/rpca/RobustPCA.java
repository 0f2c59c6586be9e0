// Stand-in for the maker's ZLabs ML library (robust PCA solver): no registry serves it.
package com.zlabs.ml.anomalydetection.rpca;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Principal component pursuit M = L + S (L low rank, S sparse) by the inexact augmented Lagrange multiplier method
 * (Lin, Chen and Ma, 2010) with lambda = 1 / sqrt(max(rows, columns)).
 */
class RobustPCA {

    final double[][] low;
    final double[][] sparse;

    RobustPCA(double[][] m) {
        int rows = m.length, cols = m[0].length;
        RealMatrix data = new Array2DRowRealMatrix(m, true);
        double lambda = 1.0 / Math.sqrt(Math.max(rows, cols));
        double norm2 = new SingularValueDecomposition(data).getNorm();
        double normF = data.getFrobeniusNorm();
        double[][] l = new double[rows][cols], s = new double[rows][cols];
        if (norm2 == 0) {
            low = l;
            sparse = s;
            return;
        }
        double maxAbs = 0;
        for (double[] row : m) {
            for (double v : row) {
                maxAbs = Math.max(maxAbs, Math.abs(v));
            }
        }
        RealMatrix y = data.scalarMultiply(1.0 / Math.max(norm2, maxAbs / lambda));
        double mu = 1.25 / norm2, muBar = mu * 1e7, rho = 1.5;
        RealMatrix sm = new Array2DRowRealMatrix(rows, cols);
        RealMatrix lm = sm;
        for (int iter = 0; iter < 500; iter++) {
            lm = shrinkSingularValues(data.subtract(sm).add(y.scalarMultiply(1 / mu)), 1 / mu);
            sm = shrink(data.subtract(lm).add(y.scalarMultiply(1 / mu)), lambda / mu);
            RealMatrix z = data.subtract(lm).subtract(sm);
            y = y.add(z.scalarMultiply(mu));
            mu = Math.min(mu * rho, muBar);
            if (z.getFrobeniusNorm() / normF < 1e-7) {
                break;
            }
        }
        low = lm.getData();
        sparse = sm.getData();
    }

    private static RealMatrix shrink(RealMatrix x, double tau) {
        double[][] d = x.getData();
        for (double[] row : d) {
            for (int j = 0; j < row.length; j++) {
                row[j] = Math.signum(row[j]) * Math.max(Math.abs(row[j]) - tau, 0);
            }
        }
        return new Array2DRowRealMatrix(d, false);
    }

    private static RealMatrix shrinkSingularValues(RealMatrix x, double tau) {
        SingularValueDecomposition svd = new SingularValueDecomposition(x);
        double[] sv = svd.getSingularValues();
        int rank = 0;
        while (rank < sv.length && sv[rank] > tau) {
            rank++;
        }
        if (rank == 0) {
            return new Array2DRowRealMatrix(x.getRowDimension(), x.getColumnDimension());
        }
        RealMatrix u = svd.getU().getSubMatrix(0, x.getRowDimension() - 1, 0, rank - 1);
        RealMatrix v = svd.getV().getSubMatrix(0, x.getColumnDimension() - 1, 0, rank - 1);
        RealMatrix sigma = new Array2DRowRealMatrix(rank, rank);
        for (int i = 0; i < rank; i++) {
            sigma.setEntry(i, i, sv[i] - tau);
        }
        return u.multiply(sigma).multiply(v.transpose());
    }
}
